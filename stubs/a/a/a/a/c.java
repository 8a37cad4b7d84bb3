// Stand-in for the renamed linear-algebra library that Relight imports: a dense matrix.
// Only the members Relight calls are here; the work is done by Matrix Toolkits Java.
package a.a.a.a;

import no.uib.cipr.matrix.DenseMatrix;

public class c extends DenseMatrix {

    public c(int rows, int columns) {
        super(rows, columns);
    }

    /** sets the entry at row i, column j */
    public void a(int i, int j, double value) {
        set(i, j, value);
    }

    /** @return the entry at row i, column j */
    public double a(int i, int j) {
        return get(i, j);
    }

    /**
     * Solves this·x = b into x: by LU when square, by least squares (QR) when there are more rows.
     * @return x
     */
    public l a(l b, l x) {
        solve(b, x);
        return x;
    }
}
