/*
 * Shows a note's text as Markdown rendered to HTML in a WebView. initView builds a flexmark parser
 * and renderer from one shared option set, with an extension from ExtensionFactory and soft breaks
 * as <br />, and finds the WebView; showContent and renderMarkdown use those fields, so initView
 * must run first. The HTML gets a light background style and goes to loadData base64-encoded.
 */
package com.dalletra.secretsafelite;

import com.vladsch.flexmark.parser.Parser;

import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vladsch.flexmark.util.ast.Document;

import com.vladsch.flexmark.util.data.MutableDataSet;

import java.nio.charset.Charset;
import java.util.Arrays;

import com.vladsch.flexmark.util.misc.Extension;

import model.DisplayItem;
import model.NoteItem;
import model.TextUtils;

import plugins.ExtensionFactory;

import com.vladsch.flexmark.html.HtmlRenderer;

public class Display_note_md extends SecretBaseActivity {

    private WebView webView;
    private Parser parser;
    private HtmlRenderer renderer;

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_note_md;
    }

    @Override
    protected Class getEditorClass() {
        return Editor_note.class;
    }

    @Override
    protected void showContent(DisplayItem item) {
        NoteItem note = (NoteItem) item;

        String text      = note.getText();
        String css       = "<style>\nbody {\n background-color: #E8F8F8;\n}\n</style>\n";
        // An empty note still gets a non-breaking-space paragraph, so the page is not blank and
        // shows the background color.
        String htmlBytes = (TextUtils.isNotEmpty(text) ? css + renderMarkdown(text) : css + "<p>&nbsp;</p>");
        // Base64 encoding keeps characters such as '#' and '%' in the HTML from being misread by
        // loadData.
        htmlBytes = Base64.encodeToString(htmlBytes.getBytes(Charset.defaultCharset()), Base64.DEFAULT);

        webView.loadData(htmlBytes, "text/html", "base64");
    }

    @Override
    protected void initView() {
        MutableDataSet options = new MutableDataSet();
        options.set(Parser.EXTENSIONS, Arrays.asList(new Extension[]{ExtensionFactory.create()}));
        // Single line breaks in the Markdown become visible HTML line breaks instead of collapsing
        // into spaces.
        options.set(HtmlRenderer.SOFT_BREAK, "<br />\n");

        parser = Parser.builder(options).build();
        renderer = HtmlRenderer.builder(options).build();

        webView = findViewById(R.id.control_displayDialog_web);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
    }

    protected String renderMarkdown(String markdown) {
        Document doc = parser.parse(markdown);
        return renderer.render(doc);
    }
}
