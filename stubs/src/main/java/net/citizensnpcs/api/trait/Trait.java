// Stand-in for the Citizens API (not on Maven Central): a piece of data or behaviour attached to an NPC.
package net.citizensnpcs.api.trait;

public abstract class Trait {
}
