/*
 * Only calls Transliterator.init. Texts set after that through TextViewBase follow the new
 * language, while texts already on screen stay as they were.
 */
package ru.evdenia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.evdenia.Transliterator;

/**
 * Registered for ACTION_LOCALE_CHANGED while MainActivity is paused: re-reads the device language
 * so transliteration follows it.
 */
public class LocaleChangedReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Transliterator.INSTANCE.init();
    }
}
