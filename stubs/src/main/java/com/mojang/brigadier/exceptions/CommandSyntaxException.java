// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Appends the whole input; Brigadier appends at most ten characters before the cursor.
        return input == null || cursor < 0 ? message : message + " at position " + cursor + ": " + input;
    }
}
