// Reads a case name from standard input, runs that test and prints OK when it passes, else KO.
#include <iostream>
#include <string>

int add(int a, int b);
int factorial(int n);
int fibonacci(int n);
int gcd(int a, int b);
bool isPrime(int n);

int main() {
    std::string name;
    std::cin >> name;
    bool ok;
    if (name == "add")
        ok = add(2, 3) == 5 && add(-4, 1) == -3;
    else if (name == "factorial")
        ok = factorial(0) == 1 && factorial(5) == 120;
    else if (name == "fibonacci")
        ok = fibonacci(1) == 1 && fibonacci(10) == 55;
    else if (name == "gcd")
        ok = gcd(12, 18) == 6 && gcd(7, 5) == 1;
    else if (name == "isPrime")
        ok = isPrime(13) && !isPrime(1) && !isPrime(12);
    else {
        std::cout << "Unknown case " << name << std::endl;
        return 1;
    }
    std::cout << (ok ? "OK" : "KO") << std::endl;
}
