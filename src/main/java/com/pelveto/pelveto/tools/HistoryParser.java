/*
 * Reads an XML autocompletion history with a pull parser into HistoryItem objects, each holding a
 * headword lemma, two flags and groups of translation lemmas, and renders them as styled text.
 * Parsing is recursive descent over one shared parser. Each parse method starts on its element's
 * start tag, consumes the whole element and ends on its end tag, so the parser position is the
 * only state passed between them. Terms keep placeholder text wrapped in marker strings;
 * getSpannable strips the markers and turns the text between them into smaller italic spans.
 * getSpannable keeps a translation only while the laid-out text still fits the display width.
 */
package com.pelveto.pelveto.tools;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryParser {

    public static final String TAG = "HistoryParser";
    /**
     * With namespace processing turned off, passing null here makes require skip the namespace
     * check, and attribute lookups match by plain name.
     */
    private static final String NAMESPACE = null; //Always no namespace
    private static final String NODE_AUTOCOMPLETION = "autocompletion";
    private static final String NODE_ITEM = "item";
    private static final String ATTRIBUTE_FOREIGN_TERM = "foreignTerm";
    private static final String ATTRIBUTE_SOURCE_IS_LANG1= "sourceIsLang1";
    private static final String NODE_LEMMA = "lemma";
    private static final String NODE_TRANSLATION = "translation";
    private static final String NODE_SUGGESTION = "suggestion";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_BITEXT_ID = "bitextId";
    private static final String ATTRIBUTE_LANGUAGE = "language";
    private static final String NODE_TERM = "term";
    private static final String NODE_PART_OF_SPEECH = "part-of-speech";
    private static final String ATTRIBUTE_CODE = "code";
    private static final String NODE_GRAMMAR_INFO = "grammar-info";
    private static final String NODE_PLACEHOLDER = "placeholder";
    /**
     * parseTerm writes the two markers around placeholder text and getSpannable finds them again.
     * getSpannable removes them with replaceFirst, which reads its first argument as a regular
     * expression, so both markers must stay free of regex metacharacters.
     */
    private static final String PLACEHOLDER_START = "##PLACEHOLDER_START##";
    private static final String PLACEHOLDER_END = "##PLACEHOLDER_END##";

    /**
     * Shared by every parse method; the position it is left at is what the next method expects.
     */
    private final XmlPullParser parser;
    private final InputStream inputStream;

    public HistoryParser(byte[] inBytes) throws IOException, XmlPullParserException {

        // Wraps the bytes so the stream constructor does all the setup.
        this( new ByteArrayInputStream( inBytes ) );

    }

    public HistoryParser(InputStream inInputStream) throws XmlPullParserException, IOException {

        super();
        // The stream is kept so parse can close it when done.
        inputStream = inInputStream;
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the input itself.
        parser.setInput( inInputStream, null );
        // Moves to the root element's start tag so parse can require it at once; nextTag throws if
        // the first event that is not whitespace is something other than a tag.
        parser.nextTag();

    }



    protected InputStream getInputStream() {

        return inputStream;

    }

    public XmlPullParser getParser() {

        return parser;

    }

    /**
     * Meant to be called once: the finally block closes the stream whether parsing succeeds or
     * throws. The parser must still be on the root start tag named autocompletion, or require
     * throws. The loop stops at the first end tag that next returns, which is the root's own end
     * tag, because parseItem and skip each consume a child up to its end tag. Text between
     * children is passed over.
     */
    public List<HistoryItem> parse() throws XmlPullParserException, IOException {

        try {

            List<HistoryItem> theItems = new ArrayList<>();

            XmlPullParser theParser = getParser();
            theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_AUTOCOMPLETION );

            while (theParser.next() != XmlPullParser.END_TAG) {

                if (theParser.getEventType() == XmlPullParser.START_TAG) {

                    // parseItem returns null for an item without a lemma term, and that null is
                    // left out, so the list holds no nulls.
                    if ( theParser.getName().equals( NODE_ITEM ) ) {

                        //Nur relevante Items extrahieren
                        HistoryItem theItem = parseItem();
                        if ( theItem != null ) theItems.add(theItem);

                    } else {

                        //Kinder ignorieren
                        skip();

                    }
                }
            }

            return theItems;

        } finally {

            getInputStream().close();

        }
    }

    /**
     * Any exception, from malformed XML, a non-numeric part-of-speech code or an IO error, is
     * logged and turned into an empty array, so an empty result can also mean that parsing failed.
     */
    public static HistoryItem[] parse(byte[] inBytes) {

        try {

            HistoryParser theParser = new HistoryParser(inBytes);

            List<HistoryItem> theItems = theParser.parse();

            // Sizing the array to the list lets toArray fill it in place.
            return theItems.toArray(new HistoryItem[theItems.size()]);

        } catch (Exception anException) {

            Log.e(TAG, "parseArray()", anException);

            return new HistoryItem[0];
        }
    }

    /**
     * Checks the current event only and never advances the parser.
     */
    protected boolean hasStartTag(String inName) throws XmlPullParserException {

        XmlPullParser theParser = getParser();
        return theParser.getEventType() == XmlPullParser.START_TAG && theParser.getName().equals( inName );

    }

    protected boolean hasEndTag(String inName) throws XmlPullParserException {

        XmlPullParser theParser = getParser();
        return theParser.getEventType() == XmlPullParser.END_TAG && theParser.getName().equals( inName );

    }

    /**
     * Parses one item element. Later lemma children overwrite earlier ones. Translation groups are
     * kept in document order. Returns null when no lemma child has a term, so parse drops the
     * item.
     */
    private HistoryItem parseItem() throws XmlPullParserException, IOException {

        XmlPullParser theParser = getParser();

        Lemma theLemma = null;

        List<List<Lemma>> theTranslations = new ArrayList<>();

        theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_ITEM );

        // Both flags are true unless the attribute is exactly "0"
        boolean isForeignTerm = false;
        // Example: a missing attribute gives null, and "1" or "false" differ from "0", so each of
        // these sets the flag to true.
        if ( !"0".equals( theParser.getAttributeValue( NAMESPACE, ATTRIBUTE_FOREIGN_TERM ) ) )
            isForeignTerm = true;

        boolean sourceIsLang1 = false;
        if ( !"0".equals( theParser.getAttributeValue( NAMESPACE, ATTRIBUTE_SOURCE_IS_LANG1 ) ) )
            sourceIsLang1 = true;

        // Ends on the item's own end tag, because every child handler consumes its element
        // completely.
        while (theParser.next() != XmlPullParser.END_TAG) {

            if (theParser.getEventType() != XmlPullParser.START_TAG) {

                continue;

            }

            String theName = theParser.getName();

            switch (theName) {

                case NODE_LEMMA:
                    theLemma = parseLemma();
                    break;

                case NODE_TRANSLATION:
                    {
                        List<Lemma> theLemmas = parseTranslations();

                        if ( theLemmas != null ) {

                            theTranslations.add(theLemmas);

                        }
                    }
                    break;

                case NODE_SUGGESTION:
                    // parsed to move past it, the result is not used
                    parseSuggestions();
                    break;

                default:
                    skip();
                    break;

            }
        }

        if ( theLemma == null ) {

            return null;

        } else {

            return new HistoryItem ( theLemma, isForeignTerm, sourceIsLang1, theTranslations );

        }
    }

    /**
     * Reads the three attributes, which are null when absent, then collects the last term child
     * and every part-of-speech child in order. Other children are skipped. Without a term it
     * returns null, and its callers drop it.
     */
    private Lemma parseLemma() throws IOException, XmlPullParserException {

        XmlPullParser theParser = getParser();

        String theTerm = null;
        List<PartOfSpeech> theParts = new ArrayList<>();

        theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_LEMMA );

        String theId = theParser.getAttributeValue( NAMESPACE, ATTRIBUTE_ID );

        String theBitextId = theParser.getAttributeValue( NAMESPACE, ATTRIBUTE_BITEXT_ID );

        String theLanguage = theParser.getAttributeValue( NAMESPACE, ATTRIBUTE_LANGUAGE );

        while ( theParser.next() != XmlPullParser.END_TAG ) {

            if ( theParser.getEventType() != XmlPullParser.START_TAG ) {

                continue;

            }

            String theName = theParser.getName();

            switch (theName) {

                case NODE_TERM:
                    theTerm = parseTerm();
                    break;

                case NODE_PART_OF_SPEECH:
                    theParts.add(parsePartOfSpeech());
                    break;

                default:
                    skip();
                    break;

            }
        }

        // Confirms the loop stopped on this lemma's own end tag and not on some nested one.
        theParser.require( XmlPullParser.END_TAG, NAMESPACE, NODE_LEMMA );

        if ( theTerm == null) {

            return null;

        } else {

            return new Lemma( theId, theBitextId, theLanguage, theTerm, theParts );

        }
    }

    /**
     * Collects each lemma child that has a term. The result can be empty, and parseItem still adds
     * such an empty list as a group.
     */
    private List<Lemma> parseTranslations() throws IOException, XmlPullParserException {

        XmlPullParser theParser = getParser();

        List<Lemma> theResult = new ArrayList<>();

        theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_TRANSLATION );

        while (theParser.next() != XmlPullParser.END_TAG) {

            if ( theParser.getEventType() != XmlPullParser.START_TAG ) {

                continue;

            }

            String theName = theParser.getName();

            if ( NODE_LEMMA.equals( theName ) ) {

                Lemma theLemma = parseLemma();

                if ( theLemma != null ) {

                    theResult.add( theLemma );

                }
            } else {

                skip();

            }
        }

        return theResult;

    }

    /**
     * The term start tag must come directly after the suggestion start tag, with no text between,
     * because parseTerm requires a start tag at the position reached by the single next call.
     */
    private Lemma parseSuggestions() throws IOException, XmlPullParserException {

        XmlPullParser theParser = getParser();

        theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_SUGGESTION );

        theParser.next();

        //theResult aus dem theTerm befüllen.
        Lemma theResult = new Lemma( "", "", "", parseTerm(), Collections.<PartOfSpeech>emptyList() );

        // After the term, this steps event by event until the suggestion's end tag, passing over
        // any other content.
        while ( !(theParser.getEventType() == XmlPullParser.END_TAG && theParser.getName().equals(NODE_SUGGESTION) ) ) {

            theParser.next();

        }

        theParser.require( XmlPullParser.END_TAG, NAMESPACE, NODE_SUGGESTION );

        return theResult;

    }

    /**
     * Joins the term's text pieces. Grammar-info text is added inline with no separator,
     * placeholder text is wrapped in the markers, and unknown elements are skipped with a warning.
     * Example: <term>go <placeholder>sth</placeholder> away</term> gives "go
     * ##PLACEHOLDER_START##sth##PLACEHOLDER_END## away".
     */
    private String parseTerm() throws IOException, XmlPullParserException {

        XmlPullParser theParser = getParser();

        StringBuilder theText = new StringBuilder();

        theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_TERM );

        // Leaves the parser on the first child tag or on the term's end tag; the loop relies on
        // this.
        theText.append( parseText() );

        while ( !hasEndTag( NODE_TERM ) ) {

            if ( hasStartTag( NODE_GRAMMAR_INFO ) ) {

                theText.append( parseText() );

                // parseText has already moved past the grammar text onto the tag that follows it,
                // which must be the grammar-info end tag.
                theParser.require( XmlPullParser.END_TAG, NAMESPACE, NODE_GRAMMAR_INFO );

            } else
            if ( hasStartTag( NODE_PLACEHOLDER ) ) {

                theText.append( PLACEHOLDER_START );
                theText.append( parsePlaceHolder() );
                theText.append( PLACEHOLDER_END );

            } else if ( theParser.getEventType() == XmlPullParser.START_TAG ) {

                //nicht aufhängen!
                Log.w( TAG, String.format( "Skipping invalid tag '%s'.", theParser.getName() ) );
                skip();

            }

            // Reads the text after a child, or returns an empty string when another tag follows
            // directly, and leaves the parser on that next tag for the loop test.
            theText.append( parseText() );

        }

        theParser.require( XmlPullParser.END_TAG, NAMESPACE, NODE_TERM );

        return theText.toString();

    }

    /**
     * The element may hold only text. parseText leaves the parser on the next tag, which must be
     * this element's end tag. A missing or non-numeric code makes Integer.parseInt throw
     * NumberFormatException, and the static parse turns that into an empty array.
     */
    private PartOfSpeech parsePartOfSpeech() throws IOException, XmlPullParserException {

        XmlPullParser theParser = getParser();

        theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_PART_OF_SPEECH );

        String theCode = theParser.getAttributeValue( NAMESPACE, ATTRIBUTE_CODE );

        String theText = parseText();

        theParser.require( XmlPullParser.END_TAG, NAMESPACE, NODE_PART_OF_SPEECH );

        return new PartOfSpeech( Integer.parseInt( theCode ), theText );

    }

    /**
     * Returns the leading text, plus an optional grammar-info child after a space. Example:
     * <placeholder>sb<grammar-info>acc</grammar-info></placeholder> gives "sb acc". After that
     * child, the parser must reach the placeholder's end tag with a single next call, so no text
     * may follow the child.
     */
    private String parsePlaceHolder() throws IOException, XmlPullParserException {

        XmlPullParser theParser = this.parser;

        theParser.require( XmlPullParser.START_TAG, NAMESPACE, NODE_PLACEHOLDER );

        String theText = parseText();

        if ( theParser.getEventType() == XmlPullParser.START_TAG) {

            if ( NODE_GRAMMAR_INFO.equals( theParser.getName() ) ) {

                theText = theText + " " + parseText();

                theParser.require( XmlPullParser.END_TAG, NAMESPACE, NODE_GRAMMAR_INFO );

                theParser.next();

            } else {

                // Any other child is skipped whole, and its text is not added.
                skip();

                theParser.next();

            }
        }

        theParser.require( XmlPullParser.END_TAG, NAMESPACE, NODE_PLACEHOLDER );

        return theText;

    }

    /**
     * Moves one event forward. If that event is text, it returns the text and moves on to the next
     * tag; nextTag skips only whitespace and throws on anything else. Otherwise it returns "" and
     * leaves the parser on the event it reached.
     */
    private String parseText() throws IOException, XmlPullParserException {

        XmlPullParser theParser = this.parser;

        String theResult = "";
        if (theParser.next() == XmlPullParser.TEXT) {

            theResult = theParser.getText();
            theParser.nextTag();

        }

        return theResult;

    }

    /**
     * Consumes the current element with all of its nested elements and stops on its matching end
     * tag. It must be called on a start tag. Example: <a><b/></a> goes through depth 1, 2, 1, 0;
     * the empty <b/> still reports both a start and an end event.
     */
    private void skip() throws XmlPullParserException, IOException {

        if ( parser.getEventType() != XmlPullParser.START_TAG ) {

            throw new IllegalStateException();

        }
        int theDepth = 1;
        while (theDepth != 0) {

            switch (parser.next()) {

                case XmlPullParser.END_TAG:
                    theDepth--;
                    break;

                case XmlPullParser.START_TAG:
                    theDepth++;
                    break;

            }
        }

    }

    //Formats the history items that match the first item's term: the term with its parts of speech,
    //followed on a new line by as many translations as fit into the screen width.
    public static Spannable getSpannable(HistoryItem[] items) {

            SpannableString tmpHistory = new SpannableString("");
            String spaceString = " ";
            String newLine = "\r\n";
            String middleDot = " · ";
            // The first item with a lemma sets the term. Only items whose term matches it,
            // ignoring case, are rendered; all others are skipped.
            String firstWordLang1 = null;

            for(HistoryItem item : items) {

                if(item.getLemma() == null)
                {
                    continue;
                }

                if(firstWordLang1 == null)
                    {firstWordLang1 = item.getLemma().getTerm();}
                if(firstWordLang1 ==  null || firstWordLang1.equalsIgnoreCase(item.getLemma().getTerm())){

                    // Col1 colours the headword and Col2 the translations. The sizes are relative
                    // to the surrounding text size.
                    int Col1 = ContextCompat.getColor(PelvetoApplication.getAppContext(), R.color.pelveto_blue);
                    float Size1 = 1F;
                    //wordType and grammerInfo same size
                    int WordTypeColor1 = ContextCompat.getColor(PelvetoApplication.getAppContext(),R.color.pelveto_text_history_wordtype);
                    float SizeWordtype1 = (float).65;
                    int Col2 = ContextCompat.getColor(PelvetoApplication.getAppContext(), R.color.pelveto_text_lighter);
                    float Size2 = (float).85;
                    //wordType and grammerInfo same size
                    int WordTypeColor2 = ContextCompat.getColor(PelvetoApplication.getAppContext(),R.color.pelveto_text_history_wordtype);
                    float SizeWordtype2 = (float).65;
                    float smallerText = (float).8;

                    // For a foreign term only the two colours swap, so the headword takes the
                    // lighter colour. The sizes stay as they are.
                    if(item.getForeignTerm())
                    {
                        int tempColor = Col1;
                        Col1 = Col2;
                        Col2 = tempColor;
                    }

                    SpannableStringBuilder currentItem = new SpannableStringBuilder();

                    String tmpWord = item.getLemma().getTerm();
                    //placeholder starts
                    ArrayList<PlaceHolder> placeHolderArrayList = new ArrayList<>();
                    // Example: "go ##PLACEHOLDER_START##sth##PLACEHOLDER_END## away". START is
                    // found at 3 and removed, then END is found at 6 in "go sth##PLACEHOLDER_END##
                    // away" and removed, giving "go sth away" with PlaceHolder(3, 6) covering
                    // "sth". Markers are handled left to right, so each offset is already an
                    // offset into the fully stripped text.
                    while (tmpWord.contains(PLACEHOLDER_START)){
                        int placeHolderStart;
                        placeHolderStart = tmpWord.indexOf(PLACEHOLDER_START);
                        tmpWord = tmpWord.replaceFirst(PLACEHOLDER_START,"");
                        int placeHolderEnd = tmpWord.indexOf(PLACEHOLDER_END);
                        tmpWord = tmpWord.replaceFirst(PLACEHOLDER_END,"");
                        placeHolderArrayList.add(new PlaceHolder(placeHolderStart, placeHolderEnd));
                    }
                    //Main word
                    currentItem.append(tmpWord);
                    // The headword is always at the start of the item, so its spans cover [0,
                    // length).
                    int cStart = 0;
                    int cEnd = currentItem.length();
                    currentItem.setSpan(new ForegroundColorSpan(Col1), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    currentItem.setSpan(new RelativeSizeSpan(Size1), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The parts of speech are joined by spaces and trimmed. The space before them
                    // is appended even when there are none.
                    String WordTypeLang1 = "";
                    for (PartOfSpeech Pos1 : item.getLemma().getPartsOfSpeech()) {
                        WordTypeLang1 += Pos1.getValue() + spaceString;
                    }
                    WordTypeLang1 = WordTypeLang1.trim();
                    currentItem.append(spaceString);
                    cStart = currentItem.length();
                    currentItem.append(WordTypeLang1);
                    cEnd = currentItem.length();
                    currentItem.setSpan(new ForegroundColorSpan(WordTypeColor1), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    currentItem.setSpan(new RelativeSizeSpan(SizeWordtype1), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    currentItem.setSpan(new StyleSpan(Typeface.ITALIC), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // This snapshot is what is finally added to the history. It only moves forward
                    // when a translation fits, so the headword line is always shown even if no
                    // translation fits.
                    SpannableString spannableCurrentItem = SpannableString.valueOf(currentItem);

                    // Each group starts on a new line with two tabs, and the lemmas within a group
                    // are joined by a middle dot. Each candidate is built on a copy of the
                    // accepted text. A group whose first lemma does not fit therefore adds
                    // nothing, not even its line break.
                    for(List<Lemma> Translations : item.getAllTranslations())
                    {
                        boolean firstThisParent = true;
                        for(Lemma Lemma2: Translations) {
                            // Copies the accepted text so a rejected candidate leaves currentItem
                            // untouched.
                            SpannableStringBuilder tmpCurrentItem = new SpannableStringBuilder(currentItem);

                            if (firstThisParent) {
                                tmpCurrentItem.append(newLine + "\t\t");
                                firstThisParent = false;
                                // The line break is committed only with a translation that fits.
                                spannableCurrentItem = SpannableString.valueOf(currentItem);

                            } else {

                                cStart = tmpCurrentItem.length();
                                tmpCurrentItem.append(middleDot);
                                cEnd = tmpCurrentItem.length();
                                tmpCurrentItem.setSpan(new ForegroundColorSpan(WordTypeColor1), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            }

                            cStart = tmpCurrentItem.length();
                            tmpWord = Lemma2.getTerm();
                            //placeholder starts
                            int placeHolderAdd = cStart;
                            ArrayList<PlaceHolder> tmpPlaceHolders = new ArrayList<>();
                            while (tmpWord.contains(PLACEHOLDER_START)){
                                int placeHolderStart;
                                // Offsets are shifted by where the translation starts in the whole
                                // text. They are kept only if the translation passes the width
                                // check.
                                placeHolderStart = tmpWord.indexOf(PLACEHOLDER_START) + placeHolderAdd;
                                tmpWord = tmpWord.replaceFirst(PLACEHOLDER_START,"");

                                int placeHolderEnd = tmpWord.indexOf(PLACEHOLDER_END) + placeHolderAdd;
                                tmpWord = tmpWord.replaceFirst(PLACEHOLDER_END,"");

                                tmpPlaceHolders.add(new PlaceHolder(placeHolderStart, placeHolderEnd));
                            }
                            tmpCurrentItem.append(tmpWord);

                            cEnd = tmpCurrentItem.length();

                            // Translation spans start at cStart, which was taken after the
                            // separator, so the separator keeps its own colour.
                            tmpCurrentItem.setSpan(new ForegroundColorSpan(Col2), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tmpCurrentItem.setSpan(new RelativeSizeSpan(Size2), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // Each part of speech is preceded by a space and appended after the
                            // translation's text.
                            cStart = tmpCurrentItem.length();
                            for (PartOfSpeech Pos2 : Lemma2.getPartsOfSpeech()) {
                                tmpCurrentItem.append(spaceString + Pos2.getValue());
                            }
                            cEnd = tmpCurrentItem.length();

                            tmpCurrentItem.setSpan(new ForegroundColorSpan(WordTypeColor2), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tmpCurrentItem.setSpan(new RelativeSizeSpan(SizeWordtype2), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tmpCurrentItem.setSpan(new StyleSpan(Typeface.ITALIC), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // keep the translation only if the result still fits the screen
                            if (!isWiderThanScreen(tmpCurrentItem)) {
                                // Commits the candidate together with its placeholders. On
                                // overflow, break ends only this group, and the later groups are
                                // still tried against the text accepted so far.
                                currentItem = tmpCurrentItem;
                                spannableCurrentItem = SpannableString.valueOf(currentItem);
                                placeHolderArrayList.addAll(tmpPlaceHolders);
                            } else break;

                        }
                    }

                    // Placeholder spans go on the final snapshot, on top of the colour and size
                    // spans that are already there. A relative size of 0.8 here combines with the
                    // translation's 0.85.
                    for(PlaceHolder ph: placeHolderArrayList)
                    {
                        cStart = ph.getStart();
                        cEnd = ph.getEnd();
                        // Entries whose offsets reach past the built text are skipped; the end is
                        // exclusive and may equal the length.
                        if(cStart >=  spannableCurrentItem.length() ||  cEnd > spannableCurrentItem.length()) {
                            PelvetoApplication.DebugLog(TAG, "Fehler im Placeholder, fixen!");
                            continue;
                        }
                        spannableCurrentItem.setSpan(new RelativeSizeSpan(smallerText), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableCurrentItem.setSpan(new StyleSpan(Typeface.ITALIC), cStart, cEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                    //Separator between items
                    if(tmpHistory.length() > 0)
                    {
                        // TextUtils.concat keeps the spans of the pieces, and wrapping the result
                        // in a new SpannableString copies them into the history.
                        tmpHistory = new SpannableString(TextUtils.concat(tmpHistory, newLine, spannableCurrentItem));
                    }
                    else
                    {
                        tmpHistory = new SpannableString(TextUtils.concat(tmpHistory, spannableCurrentItem));
                    }
                }
            }
            return tmpHistory;
        }

    /**
     * Drops the last character again and again until the text fits. Each pass lays out the whole
     * text anew.
     */
    private static void adjustSpanWidth(SpannableStringBuilder spannableIn){
        while (isWiderThanScreen(SpannableString.valueOf(spannableIn))){
            spannableIn.delete(spannableIn.length()-1,spannableIn.length());
        }
    }

    /**
     * Lays the text out the same way getSpanWidth does and returns its height, scaled from dp to
     * pixels, logging the value and the text.
     */
    private static float getSpanHeight(CharSequence spanText){
        //setting the font
        DisplayMetrics metrics = PelvetoApplication.getAppContext().getResources().getDisplayMetrics();
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextSize(18f);
        StaticLayout textLayout = new StaticLayout(spanText, textPaint, metrics.widthPixels, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        float textheight = textLayout.getHeight();

        float returnpixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textheight, metrics);
        Log.e(TAG,"textHeight : " + returnpixel + "px for: ");

        Log.e(TAG,spanText + "");
        return returnpixel;
    }

    /**
     * Lays the text out at a text size of 18 and at the display width, so lines wrap and each
     * "\r\n" line is measured apart. The widest line is then scaled by applyDimension as if it
     * were in dp. Example: at density 2, a 540-wide line becomes 1080 px.
     */
    private static float getSpanWidth(CharSequence spanText){
        //setting the font
        DisplayMetrics metrics = PelvetoApplication.getAppContext().getResources().getDisplayMetrics();
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextSize(18f);
        StaticLayout textLayout = new StaticLayout(spanText, textPaint, metrics.widthPixels, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        float textwidth = 0;
        //width of the widest line
        int linesCount = textLayout.getLineCount();
        for(int row = 0;row < linesCount ;row++)
        {
            if(textLayout.getLineWidth(row)>textwidth)
            {
                textwidth = textLayout.getLineWidth(row);
            }
        }
        //convert textwidth to pixel
        float returnpixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textwidth, metrics);
        Log.e(TAG,"textwidth : " + returnpixel + "px");

        return returnpixel;
    }

   /**
    * A 15 px margin is kept. Example: with widthPixels 1080 the limit is 1065, so a scaled width
    * of 1080 counts as too wide, and at density 2 a laid-out line must stay under 532.5.
    */
   private static boolean isWiderThanScreen(CharSequence spanText){
        DisplayMetrics metrics = PelvetoApplication.getAppContext().getResources().getDisplayMetrics();
        float spanwidth = getSpanWidth(spanText);
        return spanwidth >= metrics.widthPixels - 15;
    }

    /**
     * Offsets into the rendered text with the markers removed: the start is inclusive and the end
     * exclusive, as setSpan takes them.
     */
    public static class PlaceHolder {

        private final int start;
        private final int end;

        public PlaceHolder(int inStart, int inEnd) {

            super();

            this.start = inStart;
            this.end = inEnd;

        }

        public int getStart() {

            return start;

        }

        public int getEnd() {

            return end;

        }
    }

    /**
     * One parsed item. Its outer list of translation groups is copied, but the inner lists are
     * shared with the caller. getForeignTerm returns a boxed Boolean.
     */
    public static class HistoryItem {

        private final Lemma lemma;
        private final List<List<Lemma>> allTranslations;
        private final boolean isForeignTerm;
        private final boolean sourceIsLang1;

        public HistoryItem(Lemma inLemma, boolean inIsForeignTerm, boolean inSourceIsLang1, List<List<Lemma>> inAllTranslations) {

            super();

            this.lemma = inLemma;
            // Only the outer list is copied, so adding groups to the caller's list later has no
            // effect here.
            this.allTranslations = new ArrayList<>(inAllTranslations);
            this.isForeignTerm = inIsForeignTerm;
            this.sourceIsLang1 = inSourceIsLang1;

        }

        public boolean getSourceIsLang1() {

            return sourceIsLang1;

        }

        public Boolean getForeignTerm() {

            return isForeignTerm;

        }

        public Lemma getLemma() {

            return lemma;

        }

        public List<List<Lemma>> getAllTranslations() {

            return allTranslations;

        }

    }

    /**
     * A lemma as read from the XML. The three ids are null when their attributes are absent, and
     * suggestions use empty strings. The term may hold placeholder markers.
     */
    public static class Lemma {

        private final String id;
        private final String bitextId;
        private final String language;
        private final String term;

        private final List<PartOfSpeech> partsOfSpeech;

        public Lemma(String inId, String inBitextId, String inLanguage, String inTerm, List<PartOfSpeech> inPartsOfSpeech) {

            super();

            this.id = inId;
            this.bitextId = inBitextId;
            this.language = inLanguage;
            this.term =  inTerm;
            // Copied and wrapped, so later changes to the caller's list do not show and callers
            // cannot modify it.
            this.partsOfSpeech = Collections.unmodifiableList(new ArrayList<>(inPartsOfSpeech));

        }

        public String getId() {

            return id;

        }

        public String getBitextId() {

            return bitextId;

        }

        public String getLanguage() {

            return language;

        }

        public String getTerm() {

            return term;

        }

        public List<PartOfSpeech> getPartsOfSpeech() {

            return partsOfSpeech;

        }

    }

    /**
     * The code comes from the numeric code attribute. The value is the display text that
     * getSpannable shows after the term.
     */
    public static class PartOfSpeech {

        private final int code;
        private final String value;

        public PartOfSpeech(int code, String value) {

            super();

            this.code = code;
            this.value = value;

        }

        public int getCode() {

            return code;

        }

        public String getValue() {

            return value;

        }

    }
}
