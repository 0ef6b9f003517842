// The five functions that TestMain.cpp tests: the student finds their signatures from the link
// errors of TestMain.cpp.
//-//
int add(int a, int b) { return a + b; }

int factorial(int n) { return n <= 1 ? 1 : n * factorial(n - 1); }

int fibonacci(int n) { return n <= 1 ? n : fibonacci(n - 1) + fibonacci(n - 2); }

int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

bool isPrime(int n) {
    for (int d = 2; d * d <= n; d++)
        if (n % d == 0)
            return false;
    return n > 1;
}
//=//
//-//
