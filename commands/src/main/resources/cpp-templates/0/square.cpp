// The student writes square; the block between //-// and //=// is the corrected version.
int square(int x) {
//-//
    return x * x;
//=//
    return 0;
//-//
}
