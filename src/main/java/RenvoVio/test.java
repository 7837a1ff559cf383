/*
 * Empty entry point; running this class does nothing.
 */
package RenvoVio;

public class test {

    public static void main(String[] args) {
    }
}
