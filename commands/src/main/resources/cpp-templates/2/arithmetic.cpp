#include "functions.h"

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
