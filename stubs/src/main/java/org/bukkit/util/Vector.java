// Stand-in for the Paper API (not on Maven Central): a direction or offset.
package org.bukkit.util;

public class Vector {
    /**
     * The fields are final here, but Paper's Vector is mutable.
     */
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double lengthSquared() { return x * x + y * y + z * z; }
}
