/*
 * Lets the user pick a file from external storage, filtered by the extensions in the
 * "DEFAULT_DATA" string array extra, and returns the chosen File in the result's "DEFAULT_DATA"
 * extra. listDirectory refills the entries list that FileListAdapter displays. Entering a folder
 * pushes a DirectoryState onto history, and back or an entry without a file pops it to restore
 * directory and title. On M and later, storage permission must be granted before the root is
 * listed; a dialog click either retries or finishes.
 */
package com.belbefen.apps.chrome.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import base.helpers.app.common.util.ExtensionFileFilter;

import core.lib.common.app.adapters.FileListAdapter;
import core.lib.common.app.models.FileEntry;
import core.lib.common.app.utils.ItemListener;
import core.lib.common.app.utils.SpaceItemDecoration;

import com.belbefen.apps.chrome.R;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SubtitleExplorer extends AbstractBaseActivity implements ItemListener, DialogInterface.OnClickListener {

    public FileListAdapter adapter;
    /**
     * onCreate replaces this default filter with one built from the intent extra.
     */
    public ExtensionFileFilter fileFilter = new ExtensionFileFilter(new String[]{"srt"});
    public LinearLayoutManager layoutManager;
    public File currentDir;
    public String currentTitle = "";

    /**
     * Stack of directories visited before the current one; the last element is the most recent.
     */
    public ArrayList<DirectoryState> history = new ArrayList<>();
    /**
     * The adapter shares this list by reference. listDirectory clears and refills it, then
     * notifies the adapter.
     */
    public ArrayList<FileEntry> entries = new ArrayList<>();

    public SuperRecyclerView recyclerView;

    /**
     * Before M, storage permission is granted at install, so the root is listed directly.
     * Otherwise the result arrives in onRequestPermissionsResult with request code 100.
     */
    private void listStorageOrRequestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showStorageRoot();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * currentDir is reset first, and listDirectory sets it again only when the storage root can be
     * listed.
     */
    private void showStorageRoot() {
        currentDir = null;
        entries.clear();
        listDirectory(Environment.getExternalStorageDirectory());
    }

    /**
     * Positions outside entries are ignored. An entry with a null file acts as "up" and pops
     * history. A folder entry is listed, and its parent's state is pushed only if the listing
     * succeeds. A file entry is returned with RESULT_OK and the activity finishes.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (position > -1 && position < entries.size()) {
            FileEntry item = entries.get(position);
            if (item.file == null) {
                DirectoryState previous = history.remove(history.size() - 1);
                currentTitle = previous.title;
                getSupportActionBar().setTitle(currentTitle);
                if (previous.directory != null) {
                    listDirectory(previous.directory);
                } else {
                    showStorageRoot();
                }
            } else if (item.file.isDirectory()) {
                // The current directory, title and first visible position are captured before
                // listing replaces them.
                DirectoryState directoryState = new DirectoryState();
                directoryState.directory = currentDir;
                directoryState.title = currentTitle.toString();
                directoryState.scrollPosition = layoutManager.findFirstVisibleItemPosition();
                getSupportActionBar().setTitle(currentTitle);

                // listDirectory returns false when the folder cannot be listed. History and title
                // then stay unchanged.
                if (!listDirectory(item.file)) {
                    return;
                }

                history.add(directoryState);
                currentTitle = item.name;
                getSupportActionBar().setTitle(currentTitle);
            } else {

                Intent intent = new Intent();
                File file = item.file;
                if (file != null) {
                    intent.putExtra("DEFAULT_DATA", file);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void initContent() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(4));
        adapter = new FileListAdapter(this, entries, this);
        recyclerView.setAdapter(adapter);
        listStorageOrRequestPermission();
    }

    /**
     * Pops one history level: it restores the title, falling back to the file-explorer string when
     * empty, scrolls to the saved position and relists. With empty history, RESULT_CANCELED is set
     * after the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (history.size() > 0) {
            DirectoryState previous = history.remove(history.size() - 1);
            currentTitle = previous.title;
            if (TextUtils.isEmpty(currentTitle)) {
                currentTitle = getString(R.string.fileExplorer);
            }
            recyclerView.scrollToPosition(previous.scrollPosition);
            getSupportActionBar().setTitle(currentTitle);
            if (previous.directory != null) {
                listDirectory(previous.directory);
            } else {
                showStorageRoot();
            }
        } else {
            super.onBackPressed();
            setResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The positive button retries the permission check; any other button closes the picker.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listStorageOrRequestPermission();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileFilter = new ExtensionFileFilter(getIntent().getStringArrayExtra("DEFAULT_DATA"));
        setContentView(R.layout.activity_dummy);
    }

    /**
     * Only the first permission's result is checked. On denial nothing is listed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length > 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            showStorageRoot();
        }
    }

    /**
     * Returns false without touching state when listFiles gives null. Names starting with "." are
     * skipped. Type is the text after the last dot of the absolute path; for example,
     * "movie.en.srt" gives "srt". An empty result turns on the centered empty text.
     */
    private boolean listDirectory(File file) {
        File[] children = file.listFiles(fileFilter);
        if (children == null) {
            return false;
        }
        currentDir = file;
        entries.clear();
        // Directories first, then by name ignoring case
        Arrays.sort(children, (o1, o2) -> o1.isDirectory() != o2.isDirectory() ? o1.isDirectory() ? -1 : 1 : o1.getName().compareToIgnoreCase(o2.getName()));
        for (File child : children) {
            if (!child.getName().startsWith(".")) {
                FileEntry fileEntry = new FileEntry();
                fileEntry.isDirectory = child.isDirectory();
                fileEntry.name = child.getName();
                fileEntry.file = child;
                if (child.isDirectory()) {
                    fileEntry.iconRes = R.drawable.ic_file_explorer;
                    fileEntry.type = "folder";
                } else {
                    fileEntry.type = child.getAbsolutePath().substring(child.getAbsolutePath().lastIndexOf(".") + 1);
                }
                entries.add(fileEntry);
            }
        }
        if (entries.size() == 0) {
            recyclerView.enableCenteredEmptyText();
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Saved view of one directory level. A null directory means the storage root, and
     * scrollPosition is the first visible item when the state was saved.
     */
    private class DirectoryState {
        public int itemCount;
        public int itemType;
        public File directory;
        public int scrollPosition;
        public String title;

        public DirectoryState() {
        }
    }
}
