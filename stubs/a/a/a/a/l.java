// Stand-in for the renamed linear-algebra library that Relight imports: a dense vector.
// Only the members Relight calls are here; the work is done by Matrix Toolkits Java.
package a.a.a.a;

import no.uib.cipr.matrix.DenseVector;

public class l extends DenseVector {

    public l(int size) {
        super(size);
    }

    public l(double[] values) {
        super(values);
    }

    /** @return the entry at index i */
    public double a(int i) {
        return get(i);
    }

    /** sets the entry at index i */
    public void a(int i, double value) {
        set(i, value);
    }

    /** @return the number of entries */
    public int a() {
        return size();
    }

    /** @return the dot product with other */
    public double a(l other) {
        return dot(other);
    }

    /** scales this vector in place */
    public l a(double factor) {
        scale(factor);
        return this;
    }

    /** @return the norm of the given kind */
    public double a(p kind) {
        return norm(kind.norm);
    }
}
