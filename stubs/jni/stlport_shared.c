/*
 * Stands in for the app's native library "stlport_shared": the C++ runtime the app's native
 * benchmark libraries were linked against. Kbench and every Multi benchmark load it (through
 * LibLoader, before their own library) only so that it is present; the libraries built here are
 * plain C and need nothing from it, so it is empty.
 */
