/*
 * Parses the JSON resource R.raw.installer_ui into name-keyed maps of layouts, animations, media
 * objects, texts, sliders, buttons and game-box settings, plus one MainComponents record. load()
 * creates the maps and makes two passes over the resource: readLayouts keeps only the LayoutObject
 * sections, then loadUi reads every other section, so a layout can be named from anywhere in the
 * file. Every other cross-reference is looked up in the maps filled so far, so its target must
 * appear earlier in the file. resolveLayoutParams then builds each layout's params by reflection,
 * and all read methods share one JsonReader cursor.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solsatra.android.ANMP.Gloft5DHM.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Each instance is bound to one Activity and keeps the results of its last load() in
 * package-visible fields.
 */
class UiLayoutLoader {
    /**
     * Supplies the Resources and package name for resource-id lookups, and is the Context passed
     * to every ViewGroup built by reflection.
     */
    Activity activity = null;
    /**
     * Single cursor shared by every read method. Each method expects the caller to have consumed a
     * key, so the cursor sits on that key's value, and it returns with the cursor just past that
     * value. Each pass replaces it with a fresh reader over the same resource.
     */
    JsonReader reader = null;

    /**
     * Filled by the first pass and keyed by each layout's Name. Insertion order follows the file,
     * and resolveLayoutParams walks the layouts in that order. A repeated name replaces the
     * earlier value but keeps the first position.
     */
    LinkedHashMap<String, LayoutObject> layouts;
    /**
     * Filled during the second pass. Image, video and text objects look animations up here as they
     * are read, so an animation must come before any object that names it.
     */
    LinkedHashMap<String, AnimationObject> animations;

    /**
     * This and the following maps are filled by the second pass, each keyed by its object's Name.
     * The composite readers filter the names they are given against these maps.
     */
    LinkedHashMap<String, VideoObject> videoObjects;
    LinkedHashMap<String, ImageObject> imageObjects;
    LinkedHashMap<String, ElementConfig> textObjects;
    LinkedHashMap<String, AnimationChain> animationChains;
    LinkedHashMap<String, ImageSlider> imageSliders;

    /**
     * Composite entries, built from names that must already be present in the maps above when they
     * are read.
     */
    LinkedHashMap<String, VideoStream> videoStreams;
    LinkedHashMap<String, ElementList> textSliders;
    LinkedHashMap<String, InteractButton> interactButtons;
    LinkedHashMap<String, ButtonList> buttonLists;
    LinkedHashMap<String, Gamebox> gameboxes;

    /**
     * Set only when a MainComponents section is read. It stays null without one, and load() does
     * not clear it, so a value from an earlier load() survives a later one that has no such
     * section.
     */
    MainComponents mainComponents = null;

    /**
     * Only stores the activity. The maps are created by load(), which must run before any read
     * method that puts entries into them.
     */
    public UiLayoutLoader(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * First pass: reads each LayoutObject section into layouts and skips the value of every other
     * section without parsing it.
     */
    void readLayouts() throws IOException {
        // openRawResource opens a fresh stream on each call, which lets load() read the same
        // resource a second time in loadUi.
        InputStream inputStream = activity.getResources().openRawResource(R.raw.installer_ui);
        reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

        // In lenient mode JsonReader also accepts non-standard syntax such as comments, unquoted
        // names and single-quoted strings. Otherwise such input raises MalformedJsonException, an
        // IOException that load() swallows.
        if (UIManager.ready) {
            reader.setLenient(true);
        }
        // The root is one JSON object whose keys name sections. Several layouts appear as repeated
        // LayoutObject keys, which JsonReader reads one after another without rejecting the
        // duplicates.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "LayoutObject":
                    // readLayout reads a single layout object. A layout without a Name is stored
                    // under a null key, which LinkedHashMap permits, and a later layout with the
                    // same name replaces it.
                    LayoutObject lo = readLayout();
                    layouts.put(lo.name, lo);
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();
        // Closing here releases the first stream; loadUi opens its own.
        reader.close();
    }

    /**
     * Second pass over the same resource: dispatches each section key to its reader and stores the
     * result under the object's name. Because layouts already holds every LayoutObject, layout
     * references resolve wherever they sit, but every other reference only sees sections that came
     * before it in the file.
     */
    void loadUi() throws IOException {
        InputStream inputStream = activity.getResources().openRawResource(R.raw.installer_ui);
        reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

        if (UIManager.ready) {
            reader.setLenient(true);
        }
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "LayoutObject":
                    // Already parsed by the first pass. Reading it again would build a second view
                    // for the same layout and replace the map entry.
                    reader.skipValue();
                break;
                case "AnimationObject":
                    // Animations must be read before the image, video and text objects that name
                    // them, because those readers look them up at parse time.
                    AnimationObject o_animationObject = readAnimation();
                    animations.put(o_animationObject.name, o_animationObject);
                break;
                case "VideoObject":
                    VideoObject o_videoObject = readVideoObject();
                    videoObjects.put(o_videoObject.name, o_videoObject);
                break;
                case "ImageObject":
                    // Image objects must come before the image sliders and game boxes that list
                    // them.
                    ImageObject o_imageObject = readImage();
                    imageObjects.put(o_imageObject.name, o_imageObject);
                break;
                case "TextObject":
                    // Text objects must come before the text sliders and game boxes (through
                    // Scorebox) that refer to them.
                    ElementConfig o_textObject = readTextObject();
                    textObjects.put(o_textObject.name, o_textObject);
                break;
                case "AnimationChain":
                    reader.skipValue();

                    animationChains.put("debug", newAnimationChain());
                break;
                case "VideoStream":
                    // Only video objects already read are added to the stream, so VideoObject
                    // sections must come before it.
                    VideoStream o_videoStream = readVideoStream();
                    videoStreams.put(o_videoStream.name, o_videoStream);
                break;
                case "InteractButton":
                    // Buttons must come before any button list that names them.
                    InteractButton o_interactButton = readInteractButton();
                    interactButtons.put(o_interactButton.name, o_interactButton);
                break;
                case "ImageSlider":
                    ImageSlider o_imageSlider = readImageSlider();
                    imageSliders.put(o_imageSlider.name, o_imageSlider);
                break;
                case "TextSlider":
                    ElementList o_textSlider = readTextSlider();
                    textSliders.put(o_textSlider.name, o_textSlider);
                break;
                case "ButtonList":
                    ButtonList o_buttonList = readButtonList();
                    buttonLists.put(o_buttonList.name, o_buttonList);
                break;
                case "Gamebox":
                    // readGamebox resolves image objects and text objects by name at this point,
                    // so those sections must come earlier to be included.
                    Gamebox o_gamebox = readGamebox();
                    gameboxes.put(o_gamebox.name, o_gamebox);
                break;
                case "MainComponents":
                    // MainComponents only links to sliders, streams, button lists and game boxes
                    // already read, so placing it last in the file lets every reference resolve. A
                    // second MainComponents section replaces the first.
                    mainComponents = readMainComponents();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        // The reader is left open here; load() closes it in its finally block.
        reader.endObject();
    }

    /**
     * Runs the whole parse: fresh maps, the layout pass, the main pass, then layout params. An
     * IOException, including MalformedJsonException from bad syntax, ends the parse silently, and
     * the maps keep whatever was read before it. A token of the wrong kind raises
     * IllegalStateException from JsonReader instead; it is not an IOException, so it leaves
     * load().
     */
    void load() throws IOException {
        try {
            // Every call starts from empty maps, so calling load() again discards earlier results
            // rather than merging with them.
            layouts = new LinkedHashMap<>();
            animations = new LinkedHashMap<>();
            videoObjects = new LinkedHashMap<>();
            imageObjects = new LinkedHashMap<>();
            textObjects = new LinkedHashMap<>();
            animationChains = new LinkedHashMap<>();
            imageSliders = new LinkedHashMap<>();
            videoStreams = new LinkedHashMap<>();
            textSliders = new LinkedHashMap<>();
            interactButtons = new LinkedHashMap<>();
            buttonLists = new LinkedHashMap<>();
            gameboxes = new LinkedHashMap<>();

            // Layouts are read in a first pass so the other objects can reference them.
            readLayouts();
            loadUi();
            // Needs the complete layouts map. It is skipped when either pass throws an
            // IOException, and then no layout gets its layoutParams from this method.
            resolveLayoutParams();
        } catch (IOException e) {
        } finally {
            // Closes the reader assigned last, normally the one from loadUi; readLayouts has
            // already closed its own.
            reader.close();
        }
    }

    /**
     * Builds a LayoutParams for every layout, using the layout's size for width and height, and
     * stores it on the layout.
     */
    void resolveLayoutParams() {
        Iterator<String> iterator = layouts.keySet().iterator();

        String key;
        while (iterator.hasNext()) {
            key = iterator.next();

            LayoutObject o_layoutObject = layouts.get(key);

            // A layout with Rules always gets RelativeLayout.LayoutParams whatever its Type,
            // because addRule belongs to that class. Such rules only take effect when the view is
            // placed inside a RelativeLayout.
            if (o_layoutObject.hasRules) {
                o_layoutObject.layoutParams = createLayoutParams(
                    "android.widget.RelativeLayout$LayoutParams",
                    o_layoutObject.size
                );

                // Rules are applied in the order they were listed in the file.
                Iterator<SizeParams> i_rule = o_layoutObject.rules.iterator();
                SizeParams o_rule = null;
                while (i_rule.hasNext()) {
                    o_rule = i_rule.next();

                    // When hasSubject is set the rule names a subject, giving addRule(verb,
                    // subjectId). Otherwise only the verb is added.
                    if (o_rule.hasSubject) {
                        ((RelativeLayout.LayoutParams) o_layoutObject.layoutParams).addRule(
                            o_rule.verb,
                            o_rule.subjectId
                        );
                    } else {
                        ((RelativeLayout.LayoutParams) o_layoutObject.layoutParams).addRule(o_rule.verb);
                    }
                }
            } else {
                // Without rules, the params class is derived from Type. For example, Type
                // "LinearLayout" gives android.widget.LinearLayout$LayoutParams. A Type whose
                // LayoutParams class is missing, or declares no (int, int) constructor, leaves
                // layoutParams null.
                o_layoutObject.layoutParams = createLayoutParams(
                    "android.widget." + o_layoutObject.type + "$LayoutParams",
                    o_layoutObject.size
                );
            }
        }
    }

    /**
     * Reads the inline Music object into three track lists of resource ids.
     */
    SoundSet readSounds() throws IOException {
        SoundSet soundSet = new SoundSet();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Name":
                    reader.nextString();
                break;
                case "ResourceIds":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String resourceName = reader.nextString();
                        // Unlike object references, track names are not filtered. A name with
                        // fewer than two dot parts adds -1, and an unknown resource adds 0 to the
                        // list.
                        soundSet.primaryTracks.add(resolveResourceId(resourceName));
                    }
                    reader.endArray();
                break;
                case "MusicBossFight":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String resourceName = reader.nextString();
                        soundSet.secondaryTracks.add(resolveResourceId(resourceName));
                    }
                    reader.endArray();
                break;
                case "MusicEndMiniGame":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String resourceName = reader.nextString();
                        soundSet.tertiaryTracks.add(resolveResourceId(resourceName));
                    }
                    reader.endArray();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return soundSet;
    }

    /**
     * Links the top-level screen parts to objects already read, by name. Each has-flag is set only
     * when its name resolved, so the flags tell which parts were found.
     */
    MainComponents readMainComponents() throws IOException {
        MainComponents mainObjects = new MainComponents();

        String objectName = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Background":
                    objectName = reader.nextString();
                    // An image slider takes precedence. If the same name exists as both a slider
                    // and a video stream, only the slider is used and hasBackgroundVideo is not
                    // set.
                    if (imageSliders.containsKey(objectName)) {
                        mainObjects.background = imageSliders.get(objectName);
                        mainObjects.hasBackground = true;
                    } else if (videoStreams.containsKey(objectName)) {
                        mainObjects.backgroundVideo = videoStreams.get(objectName);
                        mainObjects.hasBackgroundVideo = true;
                    }
                break;
                case "Loading":
                    objectName = reader.nextString();
                    // Loading accepts only an image slider, and Hints below accepts only a text
                    // slider. A name of any other kind leaves that part's flag unset.
                    if (imageSliders.containsKey(objectName)) {
                        mainObjects.loading = imageSliders.get(objectName);
                        mainObjects.hasLoading = true;
                    }
                break;
                case "Hints":
                    objectName = reader.nextString();
                    if (textSliders.containsKey(objectName)) {
                        mainObjects.hints = textSliders.get(objectName);
                        mainObjects.hasHints = true;
                    }
                break;
                case "Buttons":
                    objectName = reader.nextString();
                    if (buttonLists.containsKey(objectName)) {
                        mainObjects.buttons = buttonLists.get(objectName);
                        mainObjects.hasButtons = true;
                    }
                break;
                case "Game":
                    objectName = reader.nextString();
                    if (gameboxes.containsKey(objectName)) {
                        mainObjects.game = gameboxes.get(objectName);
                        mainObjects.hasGame = true;
                    }
                break;
                case "Music":
                    // Music is given inline as an object rather than by name, so it needs no
                    // earlier section.
                    mainObjects.music = readSounds();
                    mainObjects.hasMusic = true;
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return mainObjects;
    }

    /**
     * Reads one video object; its resource name is turned into an id by resolveResourceId.
     */
    VideoObject readVideoObject() throws IOException {
        VideoObject videoObject = new VideoObject();

        String animName = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Name":
                    videoObject.name = reader.nextString();
                break;
                case "ResourceId":
                    videoObject.resourceId = resolveResourceId(reader.nextString());
                break;
                case "Layout":
                    String objectName = reader.nextString();
                    if (layouts.containsKey(objectName)) {
                        layouts.get(objectName);
                    }
                break;
                case "RunAnimation":
                    animName = reader.nextString();
                    // The map is read without a containsKey test, so an unknown or later-declared
                    // animation name stores null here, and no flag records it.
                    videoObject.runAnimation = animations.get(animName);
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return videoObject;
    }

    /**
     * Collects the named video objects into the stream in listed order.
     */
    VideoStream readVideoStream() throws IOException {
        VideoStream videoStream = new VideoStream();

        String objectName = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Name":
                    videoStream.name = reader.nextString();
                break;
                case "Videos":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        objectName = reader.nextString();
                        // Names not yet in videoObjects, whether misspelled or declared later in
                        // the file, are dropped without notice.
                        if (videoObjects.containsKey(objectName)) {
                            videoStream.videos.add(videoObjects.get(objectName));
                        }
                    }
                    reader.endArray();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return videoStream;
    }

    /**
     * Reads one toggle button: two image resource ids, and an OnClick string handed to setOnClick.
     */
    InteractButton readInteractButton() throws IOException {
        InteractButton interactButton = new InteractButton();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Name":
                    interactButton.name = reader.nextString();
                break;
                case "Layout":
                    String objectName = reader.nextString();
                    if (layouts.containsKey(objectName)) {
                        layouts.get(objectName);
                    }
                break;
                case "ToggleOn":
                    // A malformed name yields -1 and an unknown resource yields 0, as returned by
                    // resolveResourceId.
                    interactButton.toggleOn = resolveResourceId(reader.nextString());
                break;
                case "ToggleOff":
                    interactButton.toggleOff = resolveResourceId(reader.nextString());
                break;
                case "OnClick":
                    interactButton.setOnClick(reader.nextString());
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return interactButton;
    }

    /**
     * Reads a text slider: a list of text objects plus one TimeValue holding its on-screen time
     * and its Sync setting.
     */
    ElementList readTextSlider() throws IOException {
        ElementList textSlider = new ElementList();

        String objectName = null;
        TimeValue timeValue = new TimeValue();
        // The TimeValue is attached before parsing, so the slider always has a config even when
        // neither TimeOnScreen nor Sync is present.
        textSlider.config = timeValue;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Name":
                    textSlider.name = reader.nextString();
                break;
                case "TimeOnScreen":
                    // TimeOnScreen also forces enabled to true, so key order decides the result.
                    // With "Sync": false before "TimeOnScreen": 3000, enabled ends true; with Sync
                    // after it, enabled ends false.
                    timeValue.value = reader.nextLong();
                    timeValue.hasValue = true;
                    timeValue.enabled = true;
                break;
                case "Sync":
                    timeValue.enabled = reader.nextBoolean();
                break;
                case "Layout":
                    objectName = reader.nextString();
                    if (layouts.containsKey(objectName)) {
                        // Layouts come from the first pass, so this resolves wherever the layout
                        // sits in the file.
                        textSlider.view = layouts.get(objectName);
                    }
                break;
                case "Texts":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        objectName = reader.nextString();
                        if (textObjects.containsKey(objectName)) {
                            // Only text objects read earlier are added, in listed order.
                            textSlider.elements.add(textObjects.get(objectName));
                        }
                    }
                    reader.endArray();
                break;
                case "Position":
                    readPoint();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return textSlider;
    }

    /**
     * Reads a button list: its layout and the interact buttons it contains.
     */
    ButtonList readButtonList() throws IOException {
        ButtonList buttonList = new ButtonList();

        String objectName = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Name":
                    buttonList.name = reader.nextString();
                break;
                case "Layout":
                    objectName = reader.nextString();
                    if (layouts.containsKey(objectName)) {
                        buttonList.layout = layouts.get(objectName);
                    }
                break;
                case "":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        objectName = reader.nextString();
                        if (interactButtons.containsKey(objectName)) {
                            // Buttons not yet in interactButtons are dropped; the rest keep the
                            // array's order.
                            buttonList.buttons.add(interactButtons.get(objectName));
                        }
                    }
                    reader.endArray();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return buttonList;
    }

    /**
     * Reads one layout: name, view type, size, gravity and optional RelativeLayout rules.
     */
    LayoutObject readLayout() throws IOException {
        LayoutObject layoutObject = new LayoutObject();

        // Only a Rules key turns this on, and resolveLayoutParams uses it to choose RelativeLayout
        // params.
        layoutObject.hasRules = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "Name":
                    layoutObject.name = reader.nextString();
                    layoutObject.hasName = true;
                break;
                case "Type":
                    layoutObject.type = reader.nextString();
                    // The view is built here, during parsing, with a fresh id, so rules in layouts
                    // read later can use its id. A Type that is not an android.widget ViewGroup
                    // with a (Context) constructor leaves view null.
                    layoutObject.view = createViewGroup("android.widget." + layoutObject.type);
                break;
                case "Dimensions":
                    layoutObject.size = readSize();
                break;
                case "Gravity":
                    String value = reader.nextString();

                    // Combine the Gravity constants given as "NAME|NAME"
                    int flag = 0;
                    // Gravity names are split on "|" and ORed together. For example,
                    // "CENTER_HORIZONTAL|BOTTOM" gives 1 | 80 = 81. Spaces are not trimmed, so
                    // "TOP | LEFT" matches neither name.
                    String[] flagSplit = value.split("\\|");
                    for (String subflag : flagSplit) {
                        try {
                            // Reads the static field of that name from Gravity. Unknown names are
                            // ignored and add no bits, so a value made only of unknown names gives
                            // 0.
                            flag |= Gravity.class.getField(subflag).getInt(null);
                        } catch (NoSuchFieldException | IllegalAccessException ignore) {}
                    }
                    layoutObject.gravity = flag;
                break;
                case "Rules":
                    layoutObject.rules = readRules();
                    layoutObject.hasRules = true;
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return layoutObject;
    }

    /**
     * Reads rotation as an array of single-key objects, such as [{"x": 90}, {"zBy": 45}]. The
     * plain keys set absolute rotations, and the By keys set deltas, each with its has-flag.
     */
    RotationParams readRotation() throws IOException {
        RotationParams rotationParams = new RotationParams();

        String paramAxis = null;
        reader.beginArray();
        while (reader.hasNext()) {
            // Each object must hold exactly one key. A second key makes endObject throw
            // IllegalStateException, and an empty object makes nextName throw.
            reader.beginObject();
            paramAxis = reader.nextName();

            switch (paramAxis) {
                case "x":
                    rotationParams.rotationX = (float) reader.nextDouble();
                    rotationParams.hasRotationX = true;
                break;
                case "y":
                    rotationParams.rotationY = (float) reader.nextDouble();
                    rotationParams.hasRotationY = true;
                break;
                case "z":
                    reader.nextDouble();
                break;
                case "xBy":
                    rotationParams.deltaRotationX = (float) reader.nextDouble();
                    rotationParams.hasDeltaRotationX = true;
                break;
                case "yBy":
                    rotationParams.deltaRotationY = (float) reader.nextDouble();
                    rotationParams.hasDeltaRotationY = true;
                break;
                case "zBy":
                    // zBy fills the plain rotation field and its flag, not a delta field.
                    rotationParams.rotation = (float) reader.nextDouble();
                    rotationParams.hasRotation = true;
                break;
                default:
                    reader.skipValue();
                break;
            }
            reader.endObject();
        }
        reader.endArray();

        return rotationParams;
    }

    /**
     * Reads scale in the same array-of-single-key-objects form as rotation, handing each value to
     * the matching setter.
     */
    ScaleParams readScale() throws IOException {
        ScaleParams scaleParams = new ScaleParams();

        String paramAxis = null;
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            paramAxis = reader.nextName();

            switch (paramAxis) {
                case "x":
                    scaleParams.setScaleX((float) reader.nextDouble());
                break;
                case "y":
                    scaleParams.setScaleY((float) reader.nextDouble());
                break;
                case "xBy":
                    scaleParams.setDeltaScaleX((float) reader.nextDouble());
                break;
                case "yBy":
                    scaleParams.setDeltaScaleY((float) reader.nextDouble());
                break;
                default:
                    reader.skipValue();
                break;
            }
            reader.endObject();
        }
        reader.endArray();

        return scaleParams;
    }

    /**
     * Reads translation in the same single-key-object array form. Each axis present sets its value
     * and has-flag; an absent axis leaves its flag as the new object had it.
     */
    TranslationParams readTranslation() throws IOException {
        String paramAxis = null;

        TranslationParams translation = new TranslationParams();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            paramAxis = reader.nextName();

            switch (paramAxis) {
                case "x":
                    translation.x = (float) reader.nextDouble();
                    translation.hasX = true;
                break;
                case "y":
                    translation.y = (float) reader.nextDouble();
                    translation.hasY = true;
                break;
                case "z":
                    translation.z = (float) reader.nextDouble();
                    translation.hasZ = true;
                break;
                default:
                    reader.skipValue();
                break;
            }
            reader.endObject();
        }
        reader.endArray();

        return translation;
    }

    /**
     * Reads a point in the single-key-object array form, passing x to onIncrease and y to
     * onDecrease on a new ValueListener.
     */
    ValueListener readPoint() throws IOException {
        ValueListener point = new ValueListener();

        String paramAxis = null;
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            paramAxis = reader.nextName();

            switch (paramAxis) {
                case "x":
                    point.onIncrease((float) reader.nextDouble());
                break;
                case "y":
                    point.onDecrease((float) reader.nextDouble());
                break;
                default:
                    reader.skipValue();
                break;
            }
            reader.endObject();
        }
        reader.endArray();

        return point;
    }

    /**
     * Unlike the transforms, Alpha is one plain object. ByValue and ToValue each set their value
     * and a has-flag.
     */
    ScrollState readAlpha() throws IOException {
        ScrollState alpha = new ScrollState();

        String paramAxis = null;
        reader.beginObject();
        while (reader.hasNext()) {
            paramAxis = reader.nextName();

            switch (paramAxis) {
                case "ByValue":
                    alpha.byValue = (float) reader.nextDouble();
                    alpha.hasByValue = true;
                break;
                case "ToValue":
                    alpha.toValue = (float) reader.nextDouble();
                    alpha.hasToValue = true;
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return alpha;
    }

    Bounds readBounds() throws IOException {
        Bounds bounds = new Bounds();

        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "minX":
                    reader.nextInt();
                break;
                case "minY":
                    reader.nextInt();
                break;
                case "maxX":
                    reader.nextInt();
                break;
                case "maxY":
                    reader.nextInt();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return bounds;
    }

    /**
     * Reads width and height as strings for LayoutSize's setters. nextString also accepts a JSON
     * number and returns its text, so "width": 300 and "width": "300" both reach setWidth as
     * "300".
     */
    LayoutSize readSize() throws IOException {
        LayoutSize layoutSize = new LayoutSize();

        reader.beginObject();
        while(reader.hasNext()) {
            switch (reader.nextName()) {
                case "width":
                    layoutSize.setWidth(reader.nextString());
                break;
                case "height":
                    layoutSize.setHeight(reader.nextString());
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return layoutSize;
    }

    /**
     * Reads one rule object: a verb and an optional subject layout.
     */
    SizeParams readRule() throws IOException {
        SizeParams sizeParams = new SizeParams();

        String paramAxis = null;
        String subject = null;

        reader.beginObject();
        while(reader.hasNext()) {
            paramAxis = reader.nextName();
            switch (paramAxis) {
                case "verb":
                    paramAxis = reader.nextString();

                    int verb = 0;
                    try {
                        // The verb is a RelativeLayout constant given by name. For example,
                        // "BELOW" gives 3 and "ALIGN_PARENT_BOTTOM" gives 12. An unknown name
                        // leaves verb at 0.
                        verb = RelativeLayout.class.getField(paramAxis).getInt(null);
                    } catch (NoSuchFieldException | IllegalAccessException ignore) {}
                    sizeParams.verb = verb;
                break;
                case "subject":
                    subject = reader.nextString();
                    // This runs during the first pass while layouts is still being filled, so the
                    // subject must be a layout that appears earlier in the file. It must also have
                    // a Type, because view.getId() is called on it. When found, subjectId holds
                    // the subject's view id and hasSubject records that a two-argument rule is
                    // needed.
                    if (layouts.containsKey(subject)) {
                        sizeParams.subjectId = layouts.get(subject).view.getId();
                        sizeParams.hasSubject = true;
                    }
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return sizeParams;
    }

    /**
     * Reads the Rules array, keeping file order.
     */
    Vector<SizeParams> readRules() throws IOException {
        Vector<SizeParams> rules = new Vector<>();

        reader.beginArray();
        while (reader.hasNext()) {
            rules.add(readRule());
        }
        reader.endArray();

        return rules;
    }

    /**
     * Reads one animation: optional scale, rotation, translation, alpha, start time, duration and
     * interpolator, each with its own has-flag.
     */
    AnimationObject readAnimation() throws IOException {
        AnimationObject animationObject = new AnimationObject();

        String s_string = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "Name":
                    animationObject.name = reader.nextString();
                break;
                case "Scale":
                    animationObject.scale = readScale();
                    animationObject.hasScale = true;
                break;
                case "Rotation":
                    animationObject.rotation = readRotation();
                    animationObject.hasRotation = true;
                break;
                case "Translation":
                    animationObject.translation = readTranslation();
                    animationObject.hasTranslation = true;
                break;
                case "Alpha":
                    animationObject.alpha = readAlpha();
                    animationObject.hasAlpha = true;
                break;
                case "StartTime":
                    // A new TimeValue gets only its value here, so hasValue and enabled keep
                    // whatever defaults TimeValue gives them, unlike the slider TimeValues.
                    TimeValue time = new TimeValue();
                    time.value = reader.nextLong();
                    animationObject.startTime = time;
                    animationObject.hasStartTime = true;
                break;
                case "DurationTime":
                    TimeValue duration = new TimeValue();
                    duration.value = reader.nextLong();
                    animationObject.duration = duration;
                    animationObject.hasDuration = true;
                break;
                case "Interpolator":
                    s_string = reader.nextString();
                    // Try the platform interpolators first, then the androidx ones
                    animationObject.interpolator = createInterpolator("android.view.animation." + s_string);
                    if (animationObject.interpolator == null) {
                        animationObject.interpolator = createInterpolator(
                            "androidx.core.view.animation." + s_string
                        );
                    }
                    if (animationObject.interpolator != null) {
                        animationObject.hasInterpolator = true;
                    }
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return animationObject;
    }

    AnimationChain newAnimationChain() {
        return new AnimationChain();
    }

    /**
     * Reads one image object: its resource id plus optional init, run and exit animations looked
     * up by name.
     */
    ImageObject readImage() throws IOException {
        ImageObject o_imageObject = new ImageObject();

        String s_animName = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "Name":
                    o_imageObject.name = reader.nextString();
                break;
                case "ResourceId":
                    o_imageObject.resourceId = resolveResourceId(reader.nextString());
                break;
                case "Layout":
                    String objectName = reader.nextString();
                    if (layouts.containsKey(objectName)) {
                        layouts.get(objectName);
                    }
                break;
                case "RunAnimation":
                    s_animName = reader.nextString();
                    // Only InitAnimation records a has-flag here. Run and exit animations are
                    // stored as looked up, and are null when the name is unknown.
                    o_imageObject.runAnimation = animations.get(s_animName);
                break;
                case "InitAnimation":
                    s_animName = reader.nextString();
                    o_imageObject.initAnimation = animations.get(s_animName);
                    if (o_imageObject.initAnimation != null) {
                        o_imageObject.hasInitAnimation = true;
                    }
                break;
                case "ExitAnimation":
                    s_animName = reader.nextString();
                    o_imageObject.exitAnimation = animations.get(s_animName);
                break;
                case "AllowOnLow":
                    reader.nextBoolean();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return o_imageObject;
    }

    /** Reads one "Name" entry; returns null if the image object is unknown. */
    ConfigHolder readSpriteRef() throws IOException {
        ConfigHolder o_configHolder = new ConfigHolder();

        // Consumes exactly one key and value of the enclosing object without opening or closing
        // it; readGamebox loops over the object's keys and calls this once per key. A key other
        // than Name is skipped, and the holder returned for it never gets a config.
        switch (reader.nextName()) {
            case "Name":
                String s_string = reader.nextString();
                if (imageObjects.containsKey(s_string)) {
                    o_configHolder.config = imageObjects.get(s_string);
                } else o_configHolder = null;
            break;
            default:
                reader.skipValue();
            break;
        }

        return o_configHolder;
    }

    /**
     * Reads an image slider: a list of image objects, a layout and a TimeValue.
     */
    ImageSlider readImageSlider() throws IOException {
        ImageSlider o_imageSlider = new ImageSlider();
        // TimeOnScreen here sets only value and hasValue, so enabled is controlled by Sync alone.
        // In the text slider, by contrast, TimeOnScreen also enables it.
        o_imageSlider.timeOnScreen = new TimeValue();

        String s_string = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "Name":
                    o_imageSlider.name = reader.nextString();
                break;
                case "TimeOnScreen":
                    o_imageSlider.timeOnScreen.value = reader.nextLong();
                    o_imageSlider.timeOnScreen.hasValue = true;
                break;
                case "Sync":
                    o_imageSlider.timeOnScreen.enabled = reader.nextBoolean();
                break;
                case "Layout":
                    String loName = reader.nextString();
                    if (layouts.containsKey(loName)) {
                        o_imageSlider.layout = layouts.get(loName);
                    }
                break;
                case "Images":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        if (imageObjects.containsKey(s_string)) {
                            // Only image objects read earlier are added, in listed order.
                            o_imageSlider.images.add(imageObjects.get(s_string));
                        }
                    }
                    reader.endArray();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return o_imageSlider;
    }

    /**
     * Reads a game box: layout, TimePerFrame, score text, named sprite lists, enemy groups and
     * lists of sound ids.
     */
    Gamebox readGamebox() throws IOException {
        Gamebox o_gamebox = new Gamebox();
        ConfigHolder o_configHolder = null;
        String s_string = null;

        reader.beginObject();
        while (reader.hasNext()) {
            s_string = reader.nextName();
            switch (s_string) {
                case "Name":
                    o_gamebox.name = reader.nextString();
                break;
                case "Layout":
                    s_string = reader.nextString();
                    if (layouts.containsKey(s_string)) {
                        o_gamebox.layout = layouts.get(s_string);
                    }
                break;
                case "ClassName":
                    s_string = reader.nextString();
                break;
                case "TimePerFrame":
                    // Writes into the timePerFrame object the Gamebox holds. The value is marked
                    // present, but enabled is forced false.
                    o_gamebox.timePerFrame.value = reader.nextLong();
                    o_gamebox.timePerFrame.hasValue = true;
                    o_gamebox.timePerFrame.enabled = false;
                break;
                case "Scorebox":
                    String textObject = reader.nextString();
                    if (textObjects.containsKey(textObject)) {
                        // Scorebox must name a text object read before this game box.
                        o_gamebox.scorebox = textObjects.get(textObject);
                    }
                break;
                case "HeroIdle":
                    // Every sprite category is an object with repeated "Name" keys, such as
                    // {"Name": "a", "Name": "b"}. readSpriteRef handles one key per call, each
                    // found name adds one entry in file order, and names not found among image
                    // objects are dropped.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.heroIdle.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "HeroAttack":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.heroAttack.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "HeroCritAttack":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.heroCritAttack.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "EnemyAppear":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.enemyAppear.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "EnemyIdle":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.enemyIdle.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "EnemyAttack1":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.enemyAttack1.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "EnemyDead":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.enemyDead.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BossAppear":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bossAppear.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BossIdle":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bossIdle.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BossAttack1":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bossAttack1.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BossDeath":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bossDeath.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar1":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar1.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar2":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar2.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar3":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar3.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar4":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar4.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar5":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar5.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar6":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar6.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar7":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar7.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar8":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar8.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar9":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar9.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar10":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar10.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "BloodBar11":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.bloodBar11.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "HitSplash":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.hitSplash.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "Coins":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.coins.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "CoinsFly":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.coinsFly.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "Damage":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        o_configHolder = readSpriteRef();
                        if (o_configHolder != null) {
                            o_gamebox.damage.add(o_configHolder);
                        }
                    }
                    reader.endObject();
                break;
                case "Sync":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Sync holds an array of enemy-group objects, kept in order.
                        o_gamebox.enemyGroups.add(readEnemyGroup());
                    }
                    reader.endArray();
                break;
                case "ViewBound":
                    readBounds();
                break;
                case "RewardAnim":
                    s_string = reader.nextString();
                    if (imageObjects.containsKey(s_string)) {
                        imageObjects.get(s_string);
                    }
                break;
                case "mcAttack":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        // Sound arrays hold resource names that are resolved at once. Bad names
                        // stay in the list as -1 or 0.
                        o_gamebox.mcAttackSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "bossAttack":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.bossAttackSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "mcAttackSpecial":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.mcAttackSpecialSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "enemyAttack":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.enemyAttackSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "enemyDie":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.enemyDieSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "sfx_boss_die":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.sfxBossDie.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "sfx_boss_appears":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.sfxBossAppears.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                // String switches are case-sensitive, so "coins" here fills coinSounds, while
                // "Coins" above fills the coins sprite list.
                case "coins":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.coinSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "missSounds":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.missSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                case "enemyRollEntrance":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        s_string = reader.nextString();
                        o_gamebox.enemyRollEntranceSounds.add(resolveResourceId(s_string));
                    }
                    reader.endArray();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return o_gamebox;
    }

    /**
     * Reads one enemy group, keeping only its Enemies names.
     */
    NameList readEnemyGroup() throws IOException {
        NameList o_nameList = new NameList();
        String s_string = null;

        reader.beginObject();
        while (reader.hasNext()) {
            s_string = reader.nextName();
            switch (s_string) {
                case "Name":
                    s_string = reader.nextString();
                break;
                case "Skyline":
                    reader.nextDouble();
                break;
                case "Enemies":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Enemy names are stored as raw strings and are not checked against any
                        // map.
                        o_nameList.names.add(reader.nextString());
                    }
                    reader.endArray();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return o_nameList;
    }

    /**
     * Each animation that resolves sets its has-flag, and ResourceId resolves into resourceId.
     */
    ElementConfig readTextObject() throws IOException {
        ElementConfig o_element = new ElementConfig();

        String s_string = null;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "Layout":
                    s_string = reader.nextString();
                    // The layout resolves from the first pass, wherever it sits in the file.
                    if (layouts.containsKey(s_string)) {
                        o_element.layout = layouts.get(s_string);
                    }
                break;
                case "Name":
                    o_element.name = reader.nextString();
                break;
                case "ResourceId":
                    o_element.resourceId = resolveResourceId(reader.nextString());
                break;
                case "InitAnimation":
                    s_string = reader.nextString();
                    o_element.initAnimation = animations.get(s_string);
                    if (o_element.initAnimation != null) {
                        o_element.hasInitAnimation = true;
                    }
                break;
                case "RunAnimation":
                    s_string = reader.nextString();
                    o_element.runAnimation = animations.get(s_string);
                    if (o_element.runAnimation != null) {
                        o_element.hasRunAnimation = true;
                    }
                break;
                case "ExitAnimation":
                    s_string = reader.nextString();
                    o_element.exitAnimation = animations.get(s_string);
                    if (o_element.exitAnimation != null) {
                        o_element.hasExitAnimation = true;
                    }
                break;
                case "AllowOnLow":
                    // Unlike image objects, text objects keep the AllowOnLow value.
                    o_element.allowOnLow = reader.nextBoolean();
                break;
                default:
                    reader.skipValue();
                break;
            }
        }
        reader.endObject();

        return o_element;
    }

    /**
     * Instantiates an interpolator by class name through its no-argument constructor. Returns null
     * when the class is missing, abstract, or has an inaccessible constructor, which readAnimation
     * takes as the cue to try the next package.
     */
    android.view.animation.Interpolator createInterpolator(String className) {
        android.view.animation.Interpolator interpolator = null;

        try {
            // Class.newInstance needs an accessible no-argument constructor, so interpolators
            // whose constructors take arguments cannot be named in the JSON.
            interpolator = (android.view.animation.Interpolator) Class.forName(className).newInstance();
        } catch (IllegalAccessException ignore) {
        } catch (InstantiationException ignore) {
        } catch (ClassNotFoundException ignore) {}

        return interpolator;
    }

    /**
     * Builds a ViewGroup of the given class, with the activity as its Context and a fresh id.
     * Returns null when the class or its (Context) constructor can't be found or invoked.
     */
    ViewGroup createViewGroup(String className) {
        ViewGroup viewGroup = null;
        Constructor<?> constructor = null;
        try {
            // getDeclaredConstructor only finds a constructor declared by that exact class, and
            // setAccessible lets a non-public one be called.
            constructor = Class.forName(className).getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);

            viewGroup = ((ViewGroup) constructor.newInstance(activity));
            // The id comes from UIManager.generateViewId, and readRule later reads it as a rule's
            // subjectId.
            viewGroup.setId(UIManager.generateViewId());
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        }

        return viewGroup;
    }

    /**
     * Builds a layout params object of the named class from the size's width and height, through
     * its (int, int) constructor. Any reflection failure returns null.
     */
    ViewGroup.MarginLayoutParams createLayoutParams(String className, LayoutSize layoutSize) {
        ViewGroup.MarginLayoutParams object = null;
        Constructor<?> constructor = null;

        try {
            constructor = Class.forName(
                className
            ).getDeclaredConstructor(int.class, int.class);
            constructor.setAccessible(true);

            // The result is held as MarginLayoutParams, which the LayoutParams classes of
            // RelativeLayout, LinearLayout and FrameLayout all extend.
            object = (ViewGroup.MarginLayoutParams) constructor.newInstance(layoutSize.width, layoutSize.height);
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        }

        return object;
    }

    /** Resolves "type.name" (the last two dot-separated parts) to a resource id, or -1. */
    int resolveResourceId(String rawName) {
        // For example, "R.raw.intro" splits into R, raw and intro, and looks up name "intro" of
        // type "raw". "intro" alone returns -1, and any parts before the last two are ignored.
        String[] path = rawName.split("\\.");

        int length = path.length;
        if (length < 2) return -1;

        String name = path[length - 1];
        String type = path[length - 2];

        Resources resources = activity.getResources();
        String packageName = activity.getPackageName();

        // getIdentifier returns 0 when no resource matches, so callers see -1 for a malformed name
        // and 0 for an unknown one.
        return resources.getIdentifier(name, type, packageName);
    }
}
