/*
 * Displays a help page chosen by the codeHelp intent extra: the matching raw resource is read into
 * a string, parsed as HTML and shown in a TextView, with a button that closes the activity. Any
 * code without its own page, including the default 0, shows the not resource, and a read error
 * leaves the text empty.
 */
package ru.dorvevio.mwcloud;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HelpInfo extends AppCompatActivity {
    private Button butClose; //кнопка закрытия

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_info);

        Integer codeHelp;

        Intent i = getIntent();
        // A missing extra gives 0, which falls to the default branch.
        codeHelp = i.getIntExtra("codeHelp",0);
        InputStream is;

        TextView htmlTx = (TextView) findViewById(R.id.textHelp);
        String helpHtml;
        try {
            Resources res = getResources();
            // Codes 1 to 6 open the oper pages and 101 to 103 the rep pages.
            switch (codeHelp) {
                case 1:{
                    is = res.openRawResource(R.raw.oper01);
                    break;
                }
                case 2: {
                    is = res.openRawResource(R.raw.oper02);
                    break;
                }
                case 3: {
                    is = res.openRawResource(R.raw.oper03);
                    break;
                }
                case 4: {
                    is = res.openRawResource(R.raw.oper04);
                    break;
                }
                case 5: {
                    is = res.openRawResource(R.raw.oper05);
                    break;
                }
                case 6: {
                    is = res.openRawResource(R.raw.oper06);
                    break;
                }

                case 101: {
                    is = res.openRawResource(R.raw.rep101);
                    break;
                }
                case 102: {
                    is = res.openRawResource(R.raw.rep102);
                    break;
                }
                case 103: {
                    is = res.openRawResource(R.raw.rep103);
                    break;
                }
                default:{
                    is = res.openRawResource(R.raw.not);
                }
            }
            helpHtml = convertStreamToString(is);
            is.close();

        } catch (IOException e) {
            // An IOException leaves an empty string, so an empty page is shown instead of failing.
            helpHtml = "";
        }

        // The resource text is treated as HTML markup, not shown literally.
        htmlTx.setText(Html.fromHtml(helpHtml));

        butClose = (Button) findViewById(R.id.butClose);
        butClose.setOnClickListener(listClose);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private View.OnClickListener listClose =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Reads one byte at a time until read returns -1, then decodes all bytes at once with the
     * platform default charset.
     */
    private String convertStreamToString ( InputStream is ) throws IOException {
        ByteArrayOutputStream   baos = new ByteArrayOutputStream ();
        int i = is.read();
        while( i != -1) {
            baos.write(i);
            i = is.read();
        }
        return  baos.toString();
    }
}
