package app.selrirex.Codes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks for EditText. In a mask, '#' takes one digit and any other character is written as
 * is, but only while digits remain, so a mask never ends with a dangling literal.
 */
public class Mask {
    public static final String CELULAR_MASK = "(##) ##### ####";
    public static final String DATA_MASK = "##/##/####";
    public static final String CEP_MASK = "#####-###";

    private static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * Digits beyond what the mask holds are dropped.
     */
    private static String aplicar(String mask, String digitos) {
        StringBuilder texto = new StringBuilder();
        int i = 0;
        for (char m : mask.toCharArray()) {
            if (i >= digitos.length()) {
                break;
            }
            if (m == '#') {
                texto.append(digitos.charAt(i));
                i++;
            } else {
                texto.append(m);
            }
        }
        return texto.toString();
    }

    /**
     * Returns a watcher that reformats editText with the mask on every change, setText included,
     * keeping only the digits and putting the cursor at the end. Add it with
     * editText.addTextChangedListener.
     */
    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            // Set while the watcher writes the masked text, so that write is not masked again.
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String texto = aplicar(mask, unmask(s.toString()));
                isUpdating = true;
                if (!texto.equals(s.toString())) {
                    editText.setText(texto);
                }
                // The length is read back because an InputFilter may have cut the text.
                editText.setSelection(editText.getText().length());
                isUpdating = false;
            }
        };
    }
}
