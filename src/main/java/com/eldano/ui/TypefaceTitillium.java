/*
 * Creates Titillium Web typefaces from the app's font assets on first request and caches each one,
 * so later requests return the same Typeface object. get maps a Style to the matching lazy loader.
 * Each loader checks its own field, creates the face from a fixed asset path if the field is still
 * null, and returns it. Nothing is loaded in the constructor, and the cache lives only as long as
 * this instance, so sharing one instance is what avoids repeated asset reads.
 */
package com.eldano.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * A font factory to generate, load a single time and provide the typeface
 * for the most used fonts.
 */
public class TypefaceTitillium {

    /**
     * Kept for the factory's lifetime and passed to every loader.
     */
    private AssetManager assetManager;

    /**
     * One cache field per face; null means that face has not been loaded yet.
     */
    private Typeface typeBlack;
    private Typeface typeBold;
    private Typeface typeBoldItalic;
    private Typeface typeExtraLight;
    private Typeface typeExtraLightItalic;
    private Typeface typeItalic;
    private Typeface typeLight;
    private Typeface typeLightItalic;
    private Typeface typeRegular;
    private Typeface typeSemiBold;
    private Typeface typeSemiBoldItalic;

    public TypefaceTitillium(AssetManager assets) {
        // Rejected early because every loader hands this manager to createFromAsset.
        if (assets == null) {
            throw new IllegalArgumentException("Can't provide a null AssetManager to EldanoTypeface.");
        }
        assetManager = assets;
    }

    /**
     * Styles with no case of their own, including ExtraBold, fall to default and return the Black
     * face.
     */
    public Typeface get(Style s) {
        Typeface t;
        switch (s) {
            case Bold:
                t = loadBold();
                break;
            case BoldItalic:
                t = loadBoldItalic();
                break;
            case ExtraLight:
                t = loadExtraLight();
                break;
            case ExtraLightItalic:
                t = loadExtraLightItalic();
                break;
            case Italic:
                t = loadItalic();
                break;
            case Light:
                t = loadLight();
                break;
            case LightItalic:
                t = loadLightItalic();
                break;
            case Regular:
                t = loadRegular();
                break;
            case SemiBold:
                t = loadSemiBold();
                break;
            case SemiBoldItalic:
                t = loadSemiBoldItalic();
                break;
            default:
                t = loadBlack();
                break;
        }

        return t;
    }

    private Typeface loadBlack() {
        // The face is created only on the first call; later calls return the cached object.
        if (typeBlack == null) {
            typeBlack = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-Black.ttf");
        }
        return typeBlack;
    }

    private Typeface loadBold() {
        if (typeBold == null) {
            typeBold = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-Bold.ttf");
        }
        return typeBold;
    }

    private Typeface loadBoldItalic() {
        if (typeBoldItalic == null) {
            typeBoldItalic = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-BoldItalic.ttf");
        }
        return typeBoldItalic;
    }

    private Typeface loadExtraLight() {
        if (typeExtraLight == null) {
            typeExtraLight = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-ExtraLight.ttf");
        }
        return typeExtraLight;
    }

    private Typeface loadExtraLightItalic() {
        if (typeExtraLightItalic == null) {
            typeExtraLightItalic = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-ExtraLightItalic.ttf");
        }
        return typeExtraLightItalic;
    }

    private Typeface loadItalic() {
        if (typeItalic == null) {
            typeItalic = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-Italic.ttf");
        }
        return typeItalic;
    }

    private Typeface loadLight() {
        if (typeLight == null) {
            typeLight = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-Light.ttf");
        }
        return typeLight;
    }

    private Typeface loadLightItalic() {
        if (typeLightItalic == null) {
            typeLightItalic = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-LightItalic.ttf");
        }
        return typeLightItalic;
    }

    private Typeface loadRegular() {
        if (typeRegular == null) {
            typeRegular = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-Regular.ttf");
        }
        return typeRegular;
    }

    private Typeface loadSemiBold() {
        if (typeSemiBold == null) {
            typeSemiBold = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-SemiBold.ttf");
        }
        return typeSemiBold;
    }

    private Typeface loadSemiBoldItalic() {
        if (typeSemiBoldItalic == null) {
            typeSemiBoldItalic = Typeface.createFromAsset(assetManager, "fonts/TitilliumWeb-SemiBoldItalic.ttf");
        }
        return typeSemiBoldItalic;
    }








    /**
     * The weights and slants that get can return; Black has no constant of its own and is reached
     * only through the default branch.
     */
    public enum Style {
        Bold,
        BoldItalic,
        ExtraLight,
        ExtraLightItalic,
        /**
         * Has no matching case or asset in get, so requesting it yields the Black face.
         */
        ExtraBold,
        Italic,
        Light,
        LightItalic,
        Regular,
        SemiBold,
        SemiBoldItalic
    }
}
