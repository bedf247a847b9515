package com.belbefen.apps.chrome.ui.fragments;

/**
 * What was played, newest first.
 */
public class HistoryFragment extends ProviderFragment {
}
