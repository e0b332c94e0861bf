package mx.ralririo.core.lists;

import java.util.ArrayList;

/**
 * The base of the app's lists: an ArrayList that pages fill piece by piece.
 */
public class PagedList<T> extends ArrayList<T> {
}
