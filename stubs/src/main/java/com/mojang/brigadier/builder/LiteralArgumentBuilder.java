// Stand-in for Mojang's Brigadier (not on Maven Central): the builder for literal (fixed word) nodes, written for the NPCS plugin's use.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    public LiteralCommandNode<S> build() {
        return withChildren(new LiteralCommandNode<>(literal, requirement, command));
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
