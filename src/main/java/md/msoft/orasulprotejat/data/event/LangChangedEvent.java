/*
 * Immutable event that carries a language value, set once and read through getLang.
 */
package md.msoft.orasulprotejat.data.event;

public class LangChangedEvent {


    private String mLang;

    public LangChangedEvent(String lang) {
        mLang = lang;
    }

    public String getLang() {
        return mLang;
    }

}
