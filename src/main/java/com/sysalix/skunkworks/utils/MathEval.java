/*
 * A recursive-descent evaluator: evaluate stores the text and resets the cursor mPos, which every
 * parse method reads and advances. The grammar levels call downward, sum to product to unary to
 * primary, which gives * and / precedence over + and -. Variables set with setVariable persist
 * across evaluations.
 */
package com.sysalix.skunkworks.utils;

import java.util.HashMap;

/**
 * Evaluates arithmetic formulas such as "200 * (r.fps0/36 + Math.max(r.fps1, 0))" in double
 * precision: numbers, named variables (dotted names allowed), + - * /, unary minus, parentheses and
 * the functions Math.pow(a, b), Math.max(a, b[, ...]) and Math.min(a, b[, ...]).
 * An unknown variable or function, or any malformed input, throws IllegalArgumentException.
 */
public class MathEval {

    /**
     * setVariable with an existing name replaces its value.
     */
    private final HashMap<String, Double> mVariables = new HashMap<String, Double>();

    private String mExpr;
    private int mPos;

    public void setVariable(String name, double value) {
        mVariables.put(name, value);
    }

    public double evaluate(String expression) {
        if (expression == null)
            throw new IllegalArgumentException("null expression");
        mExpr = expression;
        mPos = 0;
        // Example: "1 2" parses to 1 and leaves '2' unread, so the check below throws.
        final double value = parseSum();
        skipSpaces();
        if (mPos < mExpr.length())
            throw error("unexpected '" + mExpr.charAt(mPos) + "'");
        return value;
    }

    // sum := product (('+' | '-') product)*
    private double parseSum() {
        // The loop makes the operators left-associative: "8 - 2 - 1" gives 6 and then 5.
        double value = parseProduct();
        while (true) {
            if (eat('+'))
                value += parseProduct();
            else if (eat('-'))
                value -= parseProduct();
            else
                return value;
        }
    }

    // product := unary (('*' | '/') unary)*
    private double parseProduct() {
        double value = parseUnary();
        while (true) {
            if (eat('*'))
                value *= parseUnary();
            else if (eat('/'))
                value /= parseUnary();
            else
                return value;
        }
    }

    // unary := ('-' | '+') unary | primary
    private double parseUnary() {
        // Unary signs bind tighter than * and /, so "-2 * 3" is (-2) * 3, and "--2" gives 2.
        if (eat('-'))
            return -parseUnary();
        if (eat('+'))
            return parseUnary();
        return parsePrimary();
    }

    // primary := number | '(' sum ')' | name | name '(' sum (',' sum)* ')'
    private double parsePrimary() {
        skipSpaces();
        if (mPos >= mExpr.length())
            throw error("unexpected end");
        final char c = mExpr.charAt(mPos);
        // c was read after skipSpaces, so it is the character that eat tests here.
        if (eat('(')) {
            final double value = parseSum();
            expect(')');
            return value;
        }
        if (Character.isDigit(c) || c == '.')
            return parseNumber();
        if (Character.isLetter(c) || c == '_') {
            // Names may hold dots and digits, so "Math.max" and "r.fps0" are read whole, and a
            // following '(' makes the name a call.
            final String name = parseName();
            if (eat('('))
                return callFunction(name, parseArguments());
            final Double value = mVariables.get(name);
            if (value == null)
                throw error("unknown variable '" + name + "'");
            return value;
        }
        throw error("unexpected '" + c + "'");
    }

    private double[] parseArguments() {
        // The array grows by one slot per argument; an empty call such as "Math.max()" fails in
        // parsePrimary at ')'.
        double[] args = new double[0];
        do {
            final double[] more = new double[args.length + 1];
            System.arraycopy(args, 0, more, 0, args.length);
            more[args.length] = parseSum();
            args = more;
        } while (eat(','));
        expect(')');
        return args;
    }

    private double callFunction(String name, double[] args) {
        if ("Math.pow".equals(name)) {
            if (args.length != 2)
                throw error("Math.pow takes 2 arguments");
            return Math.pow(args[0], args[1]);
        }
        if ("Math.max".equals(name) || "Math.min".equals(name)) {
            if (args.length < 2)
                throw error(name + " takes at least 2 arguments");
            final boolean isMax = "Math.max".equals(name);
            double result = args[0];
            // Folds pairwise, e.g. Math.min(3, 1, 2) gives 1.
            for (int i = 1; i < args.length; i++)
                result = isMax ? Math.max(result, args[i]) : Math.min(result, args[i]);
            return result;
        }
        throw error("unknown function '" + name + "'");
    }

    private double parseNumber() {
        final int start = mPos;
        // Digits and dots are taken together, so "1.2.3" is read whole and then rejected by
        // parseDouble.
        while (mPos < mExpr.length() && (Character.isDigit(mExpr.charAt(mPos)) || mExpr.charAt(mPos) == '.'))
            mPos++;
        // optional exponent, e.g. 6.048e8
        if (mPos < mExpr.length() && (mExpr.charAt(mPos) == 'e' || mExpr.charAt(mPos) == 'E')) {
            int p = mPos + 1;
            if (p < mExpr.length() && (mExpr.charAt(p) == '+' || mExpr.charAt(p) == '-'))
                p++;
            // The exponent is consumed only when a digit follows, so "2e" stops before the 'e',
            // which its caller then rejects.
            if (p < mExpr.length() && Character.isDigit(mExpr.charAt(p))) {
                mPos = p;
                while (mPos < mExpr.length() && Character.isDigit(mExpr.charAt(mPos)))
                    mPos++;
            }
        }
        try {
            return Double.parseDouble(mExpr.substring(start, mPos));
        } catch (NumberFormatException e) {
            throw error("bad number '" + mExpr.substring(start, mPos) + "'");
        }
    }

    private String parseName() {
        final int start = mPos;
        while (mPos < mExpr.length()) {
            final char c = mExpr.charAt(mPos);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
                break;
            mPos++;
        }
        return mExpr.substring(start, mPos);
    }

    private void skipSpaces() {
        while (mPos < mExpr.length() && Character.isWhitespace(mExpr.charAt(mPos)))
            mPos++;
    }

    private boolean eat(char c) {
        skipSpaces();
        if (mPos < mExpr.length() && mExpr.charAt(mPos) == c) {
            mPos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!eat(c))
            throw error("expected '" + c + "'");
    }

    private IllegalArgumentException error(String what) {
        // The position reported is the cursor when the error is built, after any characters
        // already consumed.
        return new IllegalArgumentException("MathEval: " + what + " at " + mPos + " in '" + mExpr + "'");
    }
}
