// The five functions that TestMain.cpp tests.
int add(int a, int b);
int factorial(int n);
int fibonacci(int n);
int gcd(int a, int b);
bool isPrime(int n);
