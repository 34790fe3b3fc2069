/*
 * Describes an erasure-coding layout as ec_n, ec_m and a minimum replica count, with text forms
 * EC_n_m and EC_n_m_min. Modes can be checked against an upper bound ec_N, and a cached list of
 * candidate modes can be built for one. Equality and hashing ignore minReplicaNum.
 */
package cn.synoza.common;

import java.util.ArrayList;
import java.util.List;

public class ReplicaMode {

    public int ec_n;
    public int ec_m;
    public int minReplicaNum;

    public ReplicaMode(int ec_n, int ec_m, int minReplicaNum) {
        this.ec_n = ec_n;
        this.ec_m = ec_m;
        this.minReplicaNum = minReplicaNum;
    }

    public ReplicaMode() {
    }

    @Override
    public boolean equals(Object mode) {
        // Modes with the same ec_n and ec_m are equal whatever their minReplicaNum, so EC_4_2_5
        // equals EC_4_2_6.
        if (mode instanceof ReplicaMode) {
            if (((ReplicaMode) mode).ec_n == ec_n
                    && ((ReplicaMode) mode).ec_m == ec_m) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which leaves out minReplicaNum.
        return 31 * ec_n + ec_m;
    }

    @Override
    public String toString() {
        return "EC_" + ec_n + "_" + ec_m;
    }

    public String toStringAll() {
        return "EC_" + ec_n + "_" + ec_m + "_" + minReplicaNum;
    }

    /**
     * Only tokens 1 to 3 are read, and the leading token is not checked. With three tokens the
     * minimum is derived: EC_1_0 gives 1, EC_3_0 gives 2, EC_4_2 gives 5. Non-numeric tokens throw
     * NumberFormatException, and any other token count returns null.
     */
    public static ReplicaMode parser(String data) {
        String[] parts = data.split("_");
        if (parts.length != 3 && parts.length != 4)
            return null;
        int ec_n;
        int ec_m;
        int minReplicaNum;

        if (parts.length == 3) {
            ec_n = Integer.parseInt(parts[1]);
            ec_m = Integer.parseInt(parts[2]);
            if (ec_m == 0) {
                if (ec_n == 1) {
                    minReplicaNum = 1;
                } else
                    minReplicaNum = ec_n - 1;
            } else {
                minReplicaNum = ec_n + ec_m - 1;
            }
        } else {
            ec_n = Integer.parseInt(parts[1]);
            ec_m = Integer.parseInt(parts[2]);
            minReplicaNum = Integer.parseInt(parts[3]);
        }
        return new ReplicaMode(ec_n, ec_m, minReplicaNum);
    }

    /**
     * Valid when ec_n is at least 1, ec_m is at least 0, the minimum is at most ec_n + ec_m and,
     * when ec_m is above 0, at least ec_n, and ec_n + ec_m is at most ec_N. For example, EC_4_2_3
     * fails because 3 is below 4.
     */
    public static boolean checkReplicaMode(ReplicaMode rm, int ec_N) {
        assert (ec_N < 256);
        if (rm.ec_n <= 0 || rm.ec_m < 0) {
            return false;
        }
        if (rm.minReplicaNum > rm.ec_m + rm.ec_n) {
            return false;
        } else {
            if (rm.ec_m > 0 && rm.minReplicaNum < rm.ec_n) {
                return false;
            }
        }
        if (rm.ec_n + rm.ec_m > ec_N) {
            return false;
        }
        return true;
    }

    static List<ReplicaMode> modes = null;

    /**
     * Builds the list on the first call only; later calls ignore ec_N and return the same shared
     * list. For ec_N 4 it holds EC_1_0 to EC_4_0, then EC_1_1, EC_1_2 and EC_2_1, because i + j
     * stays below ec_N.
     */
    public synchronized static List<ReplicaMode> replicaModes(int ec_N) {
        assert (ec_N < 256);
        if (modes == null) {
            modes = new ArrayList<ReplicaMode>();
            for (int i = 1; i <= ec_N; i++) {
                modes.add(new ReplicaMode(i, 0, i));
            }
            for (int i = 1; i < ec_N; i++) {
                for (int j = 1; j < ec_N - i; j++) {
                    modes.add(new ReplicaMode(i, j, i + j));
                }
            }
        }
        return modes;
    }
}
