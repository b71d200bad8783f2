/*
 * Stands in for the app's native library "dhrystone" (metal.Dhrystone).
 * Runs the Dhrystone 2.1 integer workload (procedures Proc_1..Proc_8, Func_1..Func_3 over records,
 * arrays and strings) on this CPU, raising the run count until a pass lasts about half a second,
 * checks the final global values the workload must end with, and returns
 * float[3] = { failure code (0 ok, 1 wrong final values, 2 no memory), microseconds for one run
 * through Dhrystone, Dhrystones per second }.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* keep each procedure a real call, as in the C original built without cross-procedure optimisation */
#if defined(__clang__)
#define NOINLINE __attribute__((noinline))
#else
#define NOINLINE __attribute__((noipa))
#endif

typedef enum { Ident_1, Ident_2, Ident_3, Ident_4, Ident_5 } Enumeration;
typedef char Str_30[31];
typedef struct record {
	struct record *Ptr_Comp;
	Enumeration Discr;
	union {
		struct { Enumeration Enum_Comp; int Int_Comp; Str_30 Str_Comp; } var_1;
		struct { Enumeration E_Comp_2; Str_30 Str_2_Comp; } var_2;
		struct { char Ch_1_Comp; char Ch_2_Comp; } var_3;
	} variant;
} Rec_Type, *Rec_Pointer;

static Rec_Pointer Ptr_Glob, Next_Ptr_Glob;
static int Int_Glob, Bool_Glob;
static char Ch_1_Glob, Ch_2_Glob;
static int Arr_1_Glob[50];
static int Arr_2_Glob[50][50];

static void Proc_6(Enumeration, Enumeration *);
static void Proc_7(int, int, int *);

static NOINLINE Enumeration Func_1(char Ch_1_Par_Val, char Ch_2_Par_Val)
{
	char Ch_1_Loc = Ch_1_Par_Val, Ch_2_Loc = Ch_1_Loc;
	if (Ch_2_Loc != Ch_2_Par_Val)
		return Ident_1;
	Ch_1_Glob = Ch_1_Loc;
	return Ident_2;
}

static NOINLINE int Func_2(Str_30 Str_1_Par_Ref, Str_30 Str_2_Par_Ref)
{
	int Int_Loc = 2;
	char Ch_Loc = 0;
	while (Int_Loc <= 2)
		if (Func_1(Str_1_Par_Ref[Int_Loc], Str_2_Par_Ref[Int_Loc + 1]) == Ident_1) {
			Ch_Loc = 'A';
			Int_Loc += 1;
		}
	if (Ch_Loc >= 'W' && Ch_Loc < 'Z')
		Int_Loc = 7;
	if (Ch_Loc == 'R')
		return 1;
	if (strcmp(Str_1_Par_Ref, Str_2_Par_Ref) > 0) {
		Int_Loc += 7;
		Int_Glob = Int_Loc;
		return 1;
	}
	return 0;
}

static NOINLINE int Func_3(Enumeration Enum_Par_Val)
{
	Enumeration Enum_Loc = Enum_Par_Val;
	return Enum_Loc == Ident_3;
}

static NOINLINE void Proc_7(int Int_1_Par_Val, int Int_2_Par_Val, int *Int_Par_Ref)
{
	int Int_Loc = Int_1_Par_Val + 2;
	*Int_Par_Ref = Int_2_Par_Val + Int_Loc;
}

static NOINLINE void Proc_3(Rec_Pointer *Ptr_Ref_Par)
{
	if (Ptr_Glob != NULL)
		*Ptr_Ref_Par = Ptr_Glob->Ptr_Comp;
	Proc_7(10, Int_Glob, &Ptr_Glob->variant.var_1.Int_Comp);
}

static NOINLINE void Proc_6(Enumeration Enum_Val_Par, Enumeration *Enum_Ref_Par)
{
	*Enum_Ref_Par = Enum_Val_Par;
	if (!Func_3(Enum_Val_Par))
		*Enum_Ref_Par = Ident_4;
	switch (Enum_Val_Par) {
	case Ident_1: *Enum_Ref_Par = Ident_1; break;
	case Ident_2: *Enum_Ref_Par = Int_Glob > 100 ? Ident_1 : Ident_4; break;
	case Ident_3: *Enum_Ref_Par = Ident_2; break;
	case Ident_4: break;
	case Ident_5: *Enum_Ref_Par = Ident_3; break;
	}
}

static NOINLINE void Proc_1(Rec_Pointer Ptr_Val_Par)
{
	Rec_Pointer Next_Record = Ptr_Val_Par->Ptr_Comp;
	*Ptr_Val_Par->Ptr_Comp = *Ptr_Glob;
	Ptr_Val_Par->variant.var_1.Int_Comp = 5;
	Next_Record->variant.var_1.Int_Comp = Ptr_Val_Par->variant.var_1.Int_Comp;
	Next_Record->Ptr_Comp = Ptr_Val_Par->Ptr_Comp;
	Proc_3(&Next_Record->Ptr_Comp);
	if (Next_Record->Discr == Ident_1) {
		Next_Record->variant.var_1.Int_Comp = 6;
		Proc_6(Ptr_Val_Par->variant.var_1.Enum_Comp, &Next_Record->variant.var_1.Enum_Comp);
		Next_Record->Ptr_Comp = Ptr_Glob->Ptr_Comp;
		Proc_7(Next_Record->variant.var_1.Int_Comp, 10, &Next_Record->variant.var_1.Int_Comp);
	} else
		*Ptr_Val_Par = *Ptr_Val_Par->Ptr_Comp;
}

static NOINLINE void Proc_2(int *Int_Par_Ref)
{
	int Int_Loc = *Int_Par_Ref + 10;
	Enumeration Enum_Loc = Ident_2;
	do
		if (Ch_1_Glob == 'A') {
			Int_Loc -= 1;
			*Int_Par_Ref = Int_Loc - Int_Glob;
			Enum_Loc = Ident_1;
		}
	while (Enum_Loc != Ident_1);
}

static NOINLINE void Proc_4(void)
{
	int Bool_Loc = Ch_1_Glob == 'A';
	Bool_Glob = Bool_Loc | Bool_Glob;
	Ch_2_Glob = 'B';
}

static NOINLINE void Proc_5(void)
{
	Ch_1_Glob = 'A';
	Bool_Glob = 0;
}

static NOINLINE void Proc_8(int Arr_1_Par_Ref[50], int Arr_2_Par_Ref[50][50], int Int_1_Par_Val, int Int_2_Par_Val)
{
	int Int_Index, Int_Loc = Int_1_Par_Val + 5;
	Arr_1_Par_Ref[Int_Loc] = Int_2_Par_Val;
	Arr_1_Par_Ref[Int_Loc + 1] = Arr_1_Par_Ref[Int_Loc];
	Arr_1_Par_Ref[Int_Loc + 30] = Int_Loc;
	for (Int_Index = Int_Loc; Int_Index <= Int_Loc + 1; ++Int_Index)
		Arr_2_Par_Ref[Int_Loc][Int_Index] = Int_Loc;
	Arr_2_Par_Ref[Int_Loc][Int_Loc - 1] += 1;
	Arr_2_Par_Ref[Int_Loc + 20][Int_Loc] = Arr_1_Par_Ref[Int_Loc];
	Int_Glob = 5;
}

#include "now.h"

/* One timed pass of n runs; returns its seconds, and in *ok whether the final values are right. */
static double dhry_pass(long n, int *ok)
{
	int Int_1_Loc = 0, Int_2_Loc = 0, Int_3_Loc = 0;
	char Ch_Index;
	Enumeration Enum_Loc = Ident_1;
	Str_30 Str_1_Loc, Str_2_Loc;
	long Run_Index;
	double t0;

	memset(Arr_1_Glob, 0, sizeof Arr_1_Glob);
	memset(Arr_2_Glob, 0, sizeof Arr_2_Glob);
	Int_Glob = Bool_Glob = 0;
	Ptr_Glob->Ptr_Comp = Next_Ptr_Glob;
	Ptr_Glob->Discr = Ident_1;
	Ptr_Glob->variant.var_1.Enum_Comp = Ident_3;
	Ptr_Glob->variant.var_1.Int_Comp = 40;
	strcpy(Ptr_Glob->variant.var_1.Str_Comp, "DHRYSTONE PROGRAM, SOME STRING");
	strcpy(Str_1_Loc, "DHRYSTONE PROGRAM, 1'ST STRING");
	Arr_2_Glob[8][7] = 10;

	t0 = now_s();
	for (Run_Index = 1; Run_Index <= n; ++Run_Index) {
		Proc_5();
		Proc_4();
		Int_1_Loc = 2;
		Int_2_Loc = 3;
		strcpy(Str_2_Loc, "DHRYSTONE PROGRAM, 2'ND STRING");
		Enum_Loc = Ident_2;
		Bool_Glob = !Func_2(Str_1_Loc, Str_2_Loc);
		while (Int_1_Loc < Int_2_Loc) {
			Int_3_Loc = 5 * Int_1_Loc - Int_2_Loc;
			Proc_7(Int_1_Loc, Int_2_Loc, &Int_3_Loc);
			Int_1_Loc += 1;
		}
		Proc_8(Arr_1_Glob, Arr_2_Glob, Int_1_Loc, Int_3_Loc);
		Proc_1(Ptr_Glob);
		for (Ch_Index = 'A'; Ch_Index <= Ch_2_Glob; ++Ch_Index)
			if (Enum_Loc == Func_1(Ch_Index, 'C')) {
				Proc_6(Ident_1, &Enum_Loc);
				strcpy(Str_2_Loc, "DHRYSTONE PROGRAM, 3'RD STRING");
				Int_2_Loc = Run_Index;
				Int_Glob = Run_Index;
			}
		Int_2_Loc = Int_2_Loc * Int_1_Loc;
		Int_1_Loc = Int_2_Loc / Int_3_Loc;
		Int_2_Loc = 7 * (Int_2_Loc - Int_3_Loc) - Int_1_Loc;
		Proc_2(&Int_1_Loc);
	}
	t0 = now_s() - t0;

	*ok = Int_Glob == 5 && Bool_Glob == 1 && Ch_1_Glob == 'A' && Ch_2_Glob == 'B'
		&& Arr_1_Glob[8] == 7 && Arr_2_Glob[8][7] == n + 10
		&& Ptr_Glob->Discr == Ident_1 && Ptr_Glob->variant.var_1.Enum_Comp == Ident_3
		&& Ptr_Glob->variant.var_1.Int_Comp == 17 && Next_Ptr_Glob->variant.var_1.Int_Comp == 18
		&& Int_1_Loc == 5 && Int_2_Loc == 13 && Int_3_Loc == 7 && Enum_Loc == Ident_2
		&& strcmp(Str_2_Loc, "DHRYSTONE PROGRAM, 2'ND STRING") == 0;
	return t0;
}

JNIEXPORT jfloatArray JNICALL Java_com_sysalix_vellamo_benchmarks_metal_Dhrystone_nativeDhrystoneExecute(JNIEnv *env, jobject self)
{
	jfloat out[3] = { 2, 0, 0 };
	jfloatArray arr;
	long n = 10000;
	double t = 0;
	int ok = 0;

	Ptr_Glob = calloc(1, sizeof(Rec_Type));
	Next_Ptr_Glob = calloc(1, sizeof(Rec_Type));
	if (Ptr_Glob && Next_Ptr_Glob) {
		/* grow the run count until a pass lasts 50 ms, then time one pass of about 0.4 s */
		while ((t = dhry_pass(n, &ok)) < 0.05 && ok && n < (1L << 30))
			n *= 8;
		if (ok && t < 0.4) {
			n = (long)(n * 0.4 / t);
			t = dhry_pass(n, &ok);
		}
		out[0] = ok ? 0 : 1;
		out[1] = (float)(t * 1e6 / n);
		out[2] = (float)(n / t);
	}
	free(Ptr_Glob);
	free(Next_Ptr_Glob);
	arr = (*env)->NewFloatArray(env, 3);
	if (arr)
		(*env)->SetFloatArrayRegion(env, arr, 0, 3, out);
	return arr;
}
