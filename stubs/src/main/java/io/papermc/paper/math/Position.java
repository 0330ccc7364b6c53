// Stand-in for the Paper API (not on Maven Central): a position in a world.
package io.papermc.paper.math;

public record Position(double x, double y, double z) {
    public static Position fine(double x, double y, double z) {
        return new Position(x, y, z);
    }
}
