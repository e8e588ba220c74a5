/*
 * Turns a tap on a URL span in a TextView into a WebActivity launch, and falls back to
 * LinkMovementMethod when no link is hit. One shared instance serves every view, and getInstance
 * stores the Context used to start activities, so getInstance must run before any link is tapped.
 */
package jp.co.valvavio.util;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import jp.co.valvavio.WebActivity;

public class CustomLinkMovementMethod extends LinkMovementMethod {

    private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();
    private static Context movementContext;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            // Converts the touch point into layout coordinates, e.g. x 120 on a view with 16px
            // left padding and no scroll becomes 104.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String url = link[0].getURL();
                // A URL containing "http" (which also matches "https") or "www" anywhere goes to
                // WebActivity in the "url" extra.
                if (url.contains("https") || url.contains("http") || url.contains("www")) {
                    Intent intent = new Intent(movementContext, WebActivity.class);
                    intent.putExtra("url", url);
                    movementContext.startActivity(intent);
                } else {
                    if (url.contains("tel")) {
                    } else if (url.contains("mailto")) {
                    }
                }
                // A tapped link of any kind consumes the event here, so the parent's own link
                // handling never runs for it.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Overwrites the shared context on each call, so the last caller's context is the one used for
     * every view.
     */
    public static MovementMethod getInstance(Context context) {
        movementContext = context;
        return linkMovementMethod;

    }
}
