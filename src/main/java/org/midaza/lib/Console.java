/*
 * The contract ConsoleService drives through init, isInteractive and dispose, and setConsole
 * requests a replacement.
 */
package org.midaza.lib;

public interface Console {

    public void init(ConsoleService consoleService);
    public void setConsole(Console con);
    public boolean isInteractive();
    public void dispose();
}
