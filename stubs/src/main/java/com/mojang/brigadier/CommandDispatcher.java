// Stand-in for Mojang's Brigadier (not on Maven Central): the dispatcher that runs and completes input lines against registered command trees, written for the NPCS plugin's use.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final Map<String, CommandNode<S>> roots = new LinkedHashMap<>();

    /**
     * This takes a ready node under any label, so one node can sit under several labels.
     * Brigadier's register takes a literal builder and names the root from it.
     */
    public void register(String label, CommandNode<S> node) {
        roots.put(label, node);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Walk walk = new Walk(input, source);
        CommandNode<S> root = walk.root();
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> found = root == null ? null : walk.find(root, walk.labelEnd, args);
        if (found == null) {
            throw walk.error != null ? walk.error : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return found.getCommand().run(new CommandContext<>(source, args));
    }

    /**
     * This returns plain strings for the whole line. Brigadier's getCompletionSuggestions takes a
     * parse result and gives a future of Suggestions with their ranges.
     */
    public List<String> getCompletionSuggestions(String input, S source) {
        Walk walk = new Walk(input, source);
        Set<String> result = new LinkedHashSet<>();
        if (walk.labelEnd == input.length()) {
            roots.forEach((label, node) -> {
                if (label.startsWith(input) && node.canUse(source)) {
                    result.add(label);
                }
            });
        } else if (walk.root() != null) {
            walk.suggest(walk.root(), walk.labelEnd, new LinkedHashMap<>());
            for (CompletableFuture<Suggestions> future : walk.futures) {
                result.addAll(future.join().getList());
            }
        }
        return new ArrayList<>(result);
    }

    private final class Walk {
        private final String input;
        private final S source;
        private final int labelEnd;
        private final List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        private CommandSyntaxException error;

        private Walk(String input, S source) {
            this.input = input;
            this.source = source;
            int space = input.indexOf(' ');
            this.labelEnd = space < 0 ? input.length() : space;
        }

        private CommandNode<S> root() {
            CommandNode<S> node = roots.get(input.substring(0, labelEnd));
            return node != null && node.canUse(source) ? node : null;
        }

        private CommandNode<S> find(CommandNode<S> node, int pos, Map<String, Object> args) {
            if (pos == input.length()) {
                return node.getCommand() != null ? node : null;
            }
            // Every usable child is tried in turn, literals first, and a failed branch falls back
            // to the next one. Brigadier tries only the matching literal when a literal child
            // matches the next word.
            for (CommandNode<S> child : visibleChildren(node)) {
                Map<String, Object> childArgs = new LinkedHashMap<>(args);
                int end = match(child, pos + 1, childArgs);
                CommandNode<S> found = end < 0 ? null : find(child, end, childArgs);
                if (found != null) {
                    args.putAll(childArgs);
                    return found;
                }
            }
            return null;
        }

        private void suggest(CommandNode<S> node, int pos, Map<String, Object> args) {
            if (pos == input.length()) {
                return;
            }
            int start = pos + 1;
            String typed = input.substring(start);
            boolean oneWord = typed.indexOf(' ') < 0;
            for (CommandNode<S> child : visibleChildren(node)) {
                if (child instanceof LiteralCommandNode) {
                    if (oneWord && child.getName().startsWith(typed)) {
                        futures.add(new SuggestionsBuilder(input, start).suggest(child.getName()).buildFuture());
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null
                        && (oneWord || parse(argument, start, new LinkedHashMap<>()) == input.length())) {
                    CommandContext<S> context = new CommandContext<>(source, args);
                    futures.add(argument.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)));
                }
                Map<String, Object> childArgs = new LinkedHashMap<>(args);
                int end = match(child, start, childArgs);
                if (end >= 0 && end < input.length()) {
                    suggest(child, end, childArgs);
                }
            }
        }

        private List<CommandNode<S>> visibleChildren(CommandNode<S> node) {
            List<CommandNode<S>> literals = new ArrayList<>();
            List<CommandNode<S>> arguments = new ArrayList<>();
            for (CommandNode<S> child : node.getChildren()) {
                if (child.canUse(source)) {
                    (child instanceof LiteralCommandNode ? literals : arguments).add(child);
                }
            }
            literals.addAll(arguments);
            return literals;
        }

        private int match(CommandNode<S> child, int start, Map<String, Object> args) {
            int end = child instanceof LiteralCommandNode
                    ? (input.startsWith(child.getName(), start) ? start + child.getName().length() : -1)
                    : parse((ArgumentCommandNode<S, ?>) child, start, args);
            return end > start && atBoundary(end) ? end : -1;
        }

        private int parse(ArgumentCommandNode<S, ?> argument, int start, Map<String, Object> args) {
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            try {
                args.put(argument.getName(), argument.getType().parse(reader));
                return reader.getCursor();
            } catch (CommandSyntaxException e) {
                if (error == null && reader.getCursor() > start && atBoundary(reader.getCursor())) {
                    error = e;
                }
                return -1;
            }
        }

        private boolean atBoundary(int index) {
            return index == input.length() || input.charAt(index) == ' ';
        }
    }
}
