/*
 * Supplies the where, arguments, order and limit parts of a query.
 */
package mx.ralririo.core.db;

interface SqlSpecification {
    String getSelection();
    String[] getSelectionArgs();
    String getOrderBy();
    String getLimit();
}
