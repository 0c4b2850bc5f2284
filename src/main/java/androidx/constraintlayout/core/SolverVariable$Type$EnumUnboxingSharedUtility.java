package androidx.constraintlayout.core;

/**
 * What is left of an enum after its constants became ints (1..n): values(n) gives those ints in order.
 */
public final class SolverVariable$Type$EnumUnboxingSharedUtility {
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
