#include "functions.h"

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
