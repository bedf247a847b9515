package com.belbefen.apps.chrome.ui.fragments;

/**
 * A source's items shown on their own screen.
 */
public class CommonFragment extends ProviderFragment {
}
