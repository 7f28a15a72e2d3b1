/*
 * Declares one method, updateFragment, with no arguments and no result, for implementers to
 * provide.
 */
package md.msoft.orasulprotejat.interfaces;

public interface UpdateFragment {
    public void updateFragment();
}
