// The five functions that TestMain.cpp tests.
int add(int a, int b) {
//-//
    return a + b;
//=//
    return 0;
//-//
}

int factorial(int n) {
//-//
    return n <= 1 ? 1 : n * factorial(n - 1);
//=//
    return 0;
//-//
}

int fibonacci(int n) {
//-//
    return n <= 1 ? n : fibonacci(n - 1) + fibonacci(n - 2);
//=//
    return 0;
//-//
}

int gcd(int a, int b) {
//-//
    return b == 0 ? a : gcd(b, a % b);
//=//
    return 0;
//-//
}

bool isPrime(int n) {
//-//
    for (int d = 2; d * d <= n; d++)
        if (n % d == 0)
            return false;
    return n > 1;
//=//
    return false;
//-//
}
