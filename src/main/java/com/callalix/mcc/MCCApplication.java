package com.callalix.mcc;

import android.app.Application;

import com.callalix.mcc.Models.SymbolDetails;
import com.callalix.mcc.Models.SymbolImageDetail;
import com.callalix.mcc.Utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the details (type, info, images) of the damage marks of the operation in progress, keyed
 * by marker id, and sets up the image loader the adapters and mark screens use.
 */
public class MCCApplication extends Application {

    private final HashMap<String, SymbolDetails> symbols = new HashMap<String, SymbolDetails>();

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public void addSymbol(String id, SymbolDetails symbolDetails) {
        symbols.put(id, symbolDetails);
    }

    /**
     * A new mark starts with no info and no images; details already stored under the id are kept.
     */
    public void addSymbol(int markerType, String id) {
        if (!symbols.containsKey(id))
            symbols.put(id, new SymbolDetails(markerType, "", new ArrayList<SymbolImageDetail>()));
    }

    public SymbolDetails getSymbolById(String id) {
        return symbols.get(id);
    }

    public void removeSymbol(String id) {
        symbols.remove(id);
    }

    public void removeAllSymbols() {
        symbols.clear();
    }

    /**
     * Forgets the document images saved for the operation in progress.
     */
    public void clearDocuments() {
        AppUtils.saveDocumetImages(this, "");
    }
}
