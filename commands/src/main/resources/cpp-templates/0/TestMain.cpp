// Reads a case name from standard input, runs that test and prints OK when it passes.
#include <iostream>
#include <string>

int square(int x);

int main() {
    std::string name;
    std::cin >> name;
    bool ok = name == "square" && square(3) == 9 && square(-4) == 16;
    std::cout << (ok ? "OK" : "KO") << std::endl;
}
