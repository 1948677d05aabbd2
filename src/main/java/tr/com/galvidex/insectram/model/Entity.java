/*
 * Common id and name accessors implemented by Firm, Client, Branch and Department.
 */
package tr.com.galvidex.insectram.model;

public interface Entity {
    int getId();

    String getName();
}
