/*
 * Stands in for the app's native library "hooks": the region-of-interest hooks library that
 * multi.Parsec loads before "parsec". The Java side calls nothing in it and the parsec library
 * built here times its kernels itself, so it is empty.
 */
