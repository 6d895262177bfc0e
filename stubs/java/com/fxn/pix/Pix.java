// Stand-in for Pix of the Pix image-picker library, written for this app: opens Android's own image picker
// from the fragment, copies up to options' count of picked images into files in the cache dir and hands their
// paths to the fragment's onActivityResult (request code from the options) in IMAGE_RESULTS.
package com.fxn.pix;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Pix {
    public static final String IMAGE_RESULTS = "image_results";
    private static final String REQUEST_CODE = "requestCode";
    private static final String COUNT = "count";

    public static void start(Fragment context, Options options) {
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, options.requestCode);
        args.putInt(COUNT, options.count);
        PickFragment pick = new PickFragment();
        pick.setArguments(args);
        context.getChildFragmentManager().beginTransaction().add(pick, PickFragment.class.getName()).commit();
    }

    /**
     * Headless child of the caller's fragment: starts the system picker and passes the result on to its parent,
     * so no Activity of its own is needed.
     */
    public static class PickFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getArguments().getInt(COUNT) > 1);
                startActivityForResult(intent, getArguments().getInt(REQUEST_CODE));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Intent result = null;
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> picked = new ArrayList<>();
                ClipData clip = data == null ? null : data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        picked.add(clip.getItemAt(i).getUri());
                    }
                } else if (data != null && data.getData() != null) {
                    picked.add(data.getData());
                }
                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < picked.size() && paths.size() < getArguments().getInt(COUNT); i++) {
                    try {
                        paths.add(copyToCache(picked.get(i), i));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                result = new Intent().putStringArrayListExtra(IMAGE_RESULTS, paths);
            }
            Fragment parent = getParentFragment();
            parent.getChildFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            parent.onActivityResult(requestCode, resultCode, result);
        }

        private String copyToCache(Uri uri, int index) throws IOException {
            File file = new File(requireContext().getCacheDir(), "pix_" + System.currentTimeMillis() + "_" + index + ".jpg");
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    throw new IOException("cannot open " + uri);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        }
    }
}
