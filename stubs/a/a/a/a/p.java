// Stand-in for the renamed linear-algebra library that Relight imports: the kinds of vector norm.
// Only the one Relight uses is here; it hands on to Matrix Toolkits Java.
package a.a.a.a;

import no.uib.cipr.matrix.Vector;

public enum p {
    /** the Euclidean (L2) norm */
    b(Vector.Norm.Two);

    final Vector.Norm norm;

    p(Vector.Norm norm) {
        this.norm = norm;
    }
}
