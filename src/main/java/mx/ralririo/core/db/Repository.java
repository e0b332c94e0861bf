package mx.ralririo.core.db;

import java.util.List;

/**
 * This is basic repository interface class.
 * Any repository class should implement this interface
 *
 */
public interface Repository<T> {
    void clear();

    /**
     * The specification supplies the selection, its arguments, the order and the limit for this
     * query.
     */
    List<T> query(SqlSpecification sqlSpecification);

    boolean contains(T object);

    boolean remove(T object);

    boolean add(T object);

    boolean update(T object);
}
