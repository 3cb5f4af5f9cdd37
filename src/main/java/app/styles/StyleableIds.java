/*
 * Holds fixed lookup data as public constants: a set of int arrays filled once in the static
 * initializer, and a set of plain int constants. Nothing here computes anything. Code that reads
 * these values relies on each array's exact order and length, and on each constant's exact value.
 */
package app.styles;

public final class StyleableIds {

    /**
     * These array references are blank finals, so Java requires the static block to assign each
     * one exactly once. Only the references are final, though. Any code that can reach an array
     * can still overwrite its elements, and every reader would see that change.
     */
    public static final int[] a;
    public static final int[] t;
    public static final int[] v;
    public static final int[] x;
    public static final int[] D;
    public static final int[] M;
    public static final int[] Q;
    public static final int[] V;
    public static final int[] d0;
    public static final int[] v0;
    public static final int[] K0;
    public static final int[] M0;
    public static final int[] R0;
    public static final int[] W0;
    public static final int[] g1;
    public static final int[] j1;
    public static final int[] q1;
    public static final int[] O1;
    public static final int[] T1;
    public static final int[] W1;
    public static final int[] Z1;
    public static final int[] r2;
    public static final int[] x2;
    public static final int[] K2;
    public static final int[] o3;
    public static final int[] r3;
    public static final int[] v3;

    /**
     * These are compile-time constants, so code that uses them gets the value copied in when it is
     * built; changing one means rebuilding every user. Many names share a value, for example A, H,
     * P, U and Z are all 3, so a value alone does not identify which constant was meant.
     */
    public static final int A = 3;
    public static final int A0 = 117;
    public static final int A1 = 9;
    public static final int A2 = 2;

    public static final int B = 4;
    public static final int B0 = 118;
    public static final int B1 = 10;
    public static final int B2 = 3;

    public static final int C = 5;
    public static final int C0 = 119;
    public static final int C1 = 11;
    public static final int C2 = 4;

    public static final int D0 = 120;
    public static final int D1 = 12;
    public static final int D2 = 5;

    public static final int E = 0;
    public static final int E0 = 121;
    public static final int E1 = 13;
    public static final int E2 = 10;

    public static final int F = 1;
    public static final int F0 = 122;
    public static final int F1 = 14;
    public static final int F2 = 11;

    public static final int G = 2;
    public static final int G0 = 123;
    public static final int G1 = 15;
    public static final int G2 = 12;

    public static final int H = 3;
    public static final int H0 = 124;
    public static final int H1 = 16;
    public static final int H2 = 13;

    public static final int I = 4;
    public static final int I0 = 125;
    public static final int I1 = 17;
    public static final int I2 = 14;

    public static final int J = 5;
    public static final int J0 = 126;
    public static final int J1 = 18;
    public static final int J2 = 15;

    public static final int K = 6;
    public static final int K1 = 19;

    public static final int L = 7;
    public static final int L0 = 0;
    public static final int L1 = 20;
    public static final int L2 = 0;

    public static final int M1 = 21;
    public static final int M2 = 2;

    public static final int N = 1;
    public static final int N0 = 0;
    public static final int N1 = 22;
    public static final int N2 = 3;

    public static final int O = 2;
    public static final int O0 = 1;
    public static final int O2 = 4;

    public static final int P = 3;
    public static final int P0 = 2;
    public static final int P1 = 1;
    public static final int P2 = 5;

    public static final int Q0 = 3;
    public static final int Q1 = 5;
    public static final int Q2 = 6;

    public static final int R = 0;
    public static final int R1 = 7;
    public static final int R2 = 7;

    public static final int S = 1;
    public static final int S0 = 0;
    public static final int S1 = 8;
    public static final int S2 = 8;

    public static final int T = 2;
    public static final int T0 = 1;
    public static final int T2 = 9;

    public static final int U = 3;
    public static final int U0 = 2;
    public static final int U1 = 0;
    public static final int U2 = 10;

    public static final int V0 = 3;
    public static final int V1 = 2;
    public static final int V2 = 11;

    public static final int W = 0;
    public static final int W2 = 12;

    public static final int X = 1;
    public static final int X0 = 0;
    public static final int X1 = 0;
    public static final int X2 = 13;

    public static final int Y = 2;
    public static final int Y0 = 1;
    public static final int Y1 = 1;
    public static final int Y2 = 14;

    public static final int Z = 3;
    public static final int Z0 = 2;
    public static final int Z2 = 15;

    public static final int a0 = 4;
    public static final int a1 = 3;
    public static final int a2 = 0;
    public static final int a3 = 16;

    public static final int b = 0;
    public static final int b0 = 5;
    public static final int b1 = 4;
    public static final int b2 = 1;
    public static final int b3 = 17;

    public static final int c = 1;
    public static final int c0 = 6;
    public static final int c1 = 5;
    public static final int c2 = 2;
    public static final int c3 = 18;

    public static final int d = 2;
    public static final int d1 = 6;
    public static final int d2 = 3;
    public static final int d3 = 19;

    public static final int e = 3;
    public static final int e0 = 1;
    public static final int e1 = 7;
    public static final int e2 = 4;
    public static final int e3 = 20;

    public static final int f = 7;
    public static final int f0 = 2;
    public static final int f1 = 8;
    public static final int f2 = 5;
    public static final int f3 = 21;

    public static final int g = 9;
    public static final int g0 = 3;
    public static final int g2 = 6;
    public static final int g3 = 22;

    public static final int h = 10;
    public static final int h0 = 4;
    public static final int h1 = 0;
    public static final int h2 = 7;
    public static final int h3 = 23;

    public static final int i = 12;
    public static final int i0 = 5;
    public static final int i1 = 1;
    public static final int i2 = 8;
    public static final int i3 = 24;

    public static final int j = 13;
    public static final int j0 = 6;
    public static final int j2 = 9;
    public static final int j3 = 25;

    public static final int k = 14;
    public static final int k0 = 7;
    public static final int k1 = 0;
    public static final int k2 = 10;
    public static final int k3 = 26;

    public static final int l = 15;
    public static final int l0 = 8;
    public static final int l1 = 1;
    public static final int l2 = 11;
    public static final int l3 = 27;

    public static final int m = 17;
    public static final int m0 = 9;
    public static final int m1 = 2;
    public static final int m2 = 12;
    public static final int m3 = 28;

    public static final int n = 20;
    public static final int n0 = 10;
    public static final int n1 = 3;
    public static final int n2 = 13;
    public static final int n3 = 29;

    public static final int o = 22;
    public static final int o0 = 11;
    public static final int o1 = 4;
    public static final int o2 = 14;

    public static final int p = 25;
    public static final int p0 = 12;
    public static final int p1 = 5;
    public static final int p2 = 15;
    public static final int p3 = 0;

    public static final int q = 26;
    public static final int q0 = 13;
    public static final int q2 = 16;
    public static final int q3 = 4;

    public static final int r = 27;
    public static final int r0 = 14;
    public static final int r1 = 0;

    public static final int s = 28;
    public static final int s0 = 15;
    public static final int s1 = 1;
    public static final int s2 = 0;
    public static final int s3 = 0;

    public static final int t0 = 18;
    public static final int t1 = 2;
    public static final int t2 = 1;
    public static final int t3 = 1;

    public static final int u = 0;
    public static final int u0 = 19;
    public static final int u1 = 3;
    public static final int u2 = 2;
    public static final int u3 = 2;

    public static final int v1 = 4;
    public static final int v2 = 3;

    public static final int w = 0;
    public static final int w0 = 0;
    public static final int w1 = 5;
    public static final int w2 = 4;
    public static final int w3 = 0;

    public static final int x0 = 1;
    public static final int x1 = 6;
    public static final int x3 = 1;

    public static final int y = 0;
    /**
     * y0 and z0 through J0 are the largest constants here: 86, then 116 up to 126 in steps of one.
     */
    public static final int y0 = 86;
    public static final int y1 = 7;
    public static final int y2 = 0;
    public static final int y3 = 2;

    public static final int z = 2;
    public static final int z0 = 116;
    public static final int z1 = 8;
    public static final int z2 = 1;

    static {
        // Each array is listed in ascending order. Several values appear in more than one array:
        // for example 2130968984 is in a, r2 and K2, and 16842804 starts both V and d0. Editing a
        // value in one array does not change the others.
        a = new int[]{
                2130968652, 2130968653, 2130968654, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707,
                2130968708, 2130968715, 2130968736, 2130968737, 2130968766, 2130968820, 2130968821, 2130968822,
                2130968823, 2130968921, 2130968929, 2130968932, 2130968960, 2130968972, 2130968984, 2130968987,
                2130968988, 2130969029, 2130969032, 2130969097, 2130969106
        };
        // t, v and K0 each hold a single element.
        t = new int[]{16842931};
        v = new int[]{16843071};
        x = new int[]{
                2130968652, 2130968653, 2130968686, 2130968820, 2130969032, 2130969106
        };
        D = new int[]{16842994, 2130968666, 2130968667, 2130968949, 2130968950, 2130968969, 2130969016, 2130969017};
        M = new int[]{16843033, 2130969023, 2130969095, 2130969096};
        Q = new int[]{16843074, 2130969088, 2130969089, 2130969090};
        V = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        d0 = new int[]{
                16842804, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130968751, 2130968752,
                2130968753, 2130968754, 2130968756, 2130968757, 2130968758, 2130968759, 2130968767, 2130968775,
                2130968777, 2130968786, 2130968935, 2130968944, 2130969038, 2130969077
        };
        // v0 is the longest array, with 127 elements: fifteen rows of eight plus a last row of
        // seven.
        v0 = new int[]{
                16842839, 16842926, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
                2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968609,
                2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617,
                2130968618, 2130968619, 2130968620, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625,
                2130968626, 2130968627, 2130968630, 2130968634, 2130968635, 2130968636, 2130968637, 2130968643,
                2130968658, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968669, 2130968670,
                2130968682, 2130968683, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695,
                2130968696, 2130968697, 2130968698, 2130968700, 2130968709, 2130968728, 2130968729, 2130968730,
                2130968738, 2130968740, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968822,
                2130968927, 2130968945, 2130968946, 2130968947, 2130968948, 2130968951, 2130968952, 2130968953,
                2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968980, 2130968981,
                2130968982, 2130968983, 2130968985, 2130968998, 2130968999, 2130969000, 2130969001, 2130969008,
                2130969009, 2130969010, 2130969011, 2130969020, 2130969021, 2130969036, 2130969039, 2130969040,
                2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969048, 2130969049,
                2130969109, 2130969110, 2130969111, 2130969112, 2130969118, 2130969120, 2130969121, 2130969122,
                2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129
        };
        K0 = new int[]{2130968638};
        M0 = new int[]{16843016, 2130968679, 2130968680, 2130968681};
        R0 = new int[]{16843015, 2130968664, 2130968671, 2130968672};
        W0 = new int[]{
                16842927, 16842948, 16843046, 16843047, 16843048, 2130968737, 2130968739, 2130968967, 2130969014
        };
        g1 = new int[]{16843436, 16843437};
        j1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        q1 = new int[]{
                16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968608, 2130968628, 2130968629, 2130968640, 2130968702,
                2130968922, 2130968923, 2130968974, 2130969013, 2130969113
        };
        O1 = new int[]{
                16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968986, 2130969027
        };
        T1 = new int[]{16843126, 16843465, 2130968975};
        W1 = new int[]{2130968976, 2130968979};
        Z1 = new int[]{
                16842970, 16843039, 16843296, 16843364, 2130968685, 2130968701, 2130968727, 2130968818,
                2130968924, 2130968936, 2130968989, 2130968990, 2130969006, 2130969007, 2130969028, 2130969033,
                2130969119
        };
        r2 = new int[]{16842930, 16843126, 16843131, 16843362, 2130968984};
        x2 = new int[]{
                16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130968777, 2130968786, 2130969038, 2130969077
        };
        K2 = new int[]{
                16842927, 16843072, 2130968665, 2130968687, 2130968688, 2130968703, 2130968704, 2130968705,
                2130968706, 2130968707, 2130968708, 2130968960, 2130968961, 2130968966, 2130968968, 2130968970,
                2130968971, 2130968984, 2130969029, 2130969030, 2130969031, 2130969097, 2130969098, 2130969099,
                2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105
        };
        o3 = new int[]{16842752, 16842970, 2130968977, 2130968978, 2130969083};
        r3 = new int[]{16842964, 2130968655, 2130968656};
        // v3 is the last array assigned. Once the static block finishes, every array field
        // declared above has been given its value.
        v3 = new int[]{16842960, 16842994, 16842995};
    }

}
