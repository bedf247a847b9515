/*
 * One AppInfo per app element: id from the attribute, name from its text, gathered across
 * character calls and trimmed.
 */
package com.connectsdk.service.roku;

import com.connectsdk.core.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Small replacement for the Connect SDK (not served): reads a Roku's app list,
 * {@code <apps><app id="12">Netflix</app>...</apps>}, into AppInfo items.
 */
public class RokuApplicationListParser extends DefaultHandler {
    private final List<AppInfo> applicationList = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private AppInfo app;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("app".equals(qName)) {
            app = new AppInfo(attributes.getValue("id"));
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (app != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("app".equals(qName) && app != null) {
            app.setName(text.toString().trim());
            applicationList.add(app);
            app = null;
        }
    }

    public List<AppInfo> getApplicationList() {
        return applicationList;
    }
}
