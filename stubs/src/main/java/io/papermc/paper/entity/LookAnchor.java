// Stand-in for the Paper API (not on Maven Central): the point of an entity that looks at a position.
package io.papermc.paper.entity;

public enum LookAnchor {
    FEET, EYES
}
