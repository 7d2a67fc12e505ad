/*
 * Accumulates form fields in the order they are added and keeps duplicate names. add returns the
 * builder for chaining. build hands out the internal list itself, so a later add still changes it.
 */
package ru.evdenia.utils;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects name/value pairs for a form POST.
 */
public class ParamsBuilder {

    private final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

    public ParamsBuilder add(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public List<BasicNameValuePair> build() {
        return params;
    }
}
