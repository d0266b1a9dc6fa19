/*
 * Launches the system content picker for an image, reads the picked file fully into memory, and
 * hands back either the original bytes or a smaller JPEG copy. onCreate starts the picker only on
 * a fresh start, onActivityResult turns the pick into this activity's result and finishes, and
 * lerImagem does the reading, the size check and the resizing. Every failure along the way ends as
 * RESULT_CANCELED, with a toast when a file was picked but couldn't be read as an image.
 */
package app.selrirex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks the profile photo for PerfilActivity.alterar_foto: opens the image picker at once and
 * returns RESULT_OK with the image bytes in the byte[] extra "ATUALIZAR_FOTO", or RESULT_CANCELED
 * when nothing was picked. Large images are scaled down and re-encoded as JPEG, so the extra
 * stays well under the binder limit.
 */
public class EditarImagem extends AppCompatActivity {

    /**
     * Matched in onActivityResult, so results for any other request code are ignored.
     */
    private static final int REQ_IMAGEM = 1;
    // lado máximo da foto devolvida e tamanho máximo para devolver o arquivo como veio
    private static final int LADO_MAXIMO = 800;
    /**
     * 512 * 1024 = 524288 bytes. A file at or under this size and at most 800 px on its longer
     * side goes back untouched.
     */
    private static final int BYTES_MAXIMO = 512 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a recreation the picker is already open and its result
        // still arrives here, so launching again would open a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, REQ_IMAGEM);
            } catch (ActivityNotFoundException e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_IMAGEM) return;

        byte[] imagem = null;
        // A cancelled picker or an empty result skips reading and falls through to
        // RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            imagem = lerImagem(data.getData());
            if (imagem == null) {
                Toast.makeText(this, getResources().getString(R.string.prob_imagem), Toast.LENGTH_LONG).show();
            }
        }

        if (imagem != null) {
            Intent resultado = new Intent();
            resultado.putExtra("ATUALIZAR_FOTO", imagem);
            setResult(RESULT_OK, resultado);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    // lê a imagem pelo ContentResolver; null quando não é uma imagem legível
    private byte[] lerImagem(Uri uri) {
        byte[] bytes;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            } finally {
                inputStream.close();
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        // An empty stream can't hold an image.
        if (bytes.length == 0) return null;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so even a
        // huge image is measured cheaply. Data that isn't a decodable image leaves them
        // non-positive, which returns null below.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int largura = bounds.outWidth;
        int altura = bounds.outHeight;
        if (largura <= 0 || altura <= 0) return null;

        // pequena o bastante: devolve o arquivo como veio
        if (bytes.length <= BYTES_MAXIMO && Math.max(largura, altura) <= LADO_MAXIMO) {
            return bytes;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles inSampleSize while the halved size still reaches 800, so the decoded side stays
        // at or above 800 and is cut to exactly 800 below. Example for 3000 px: 3000/2 = 1500 ≥
        // 800 gives 2; 3000/4 = 750 < 800 stops, so the bitmap decodes at about 1500 px.
        while (Math.max(largura, altura) / (options.inSampleSize * 2) >= LADO_MAXIMO) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) return null;

        // The final scale keeps the aspect ratio: 1500×1000 gives escala 800/1500 ≈ 0.533, so
        // 800×533. Math.max(1, …) keeps a very thin side from rounding to 0.
        int maior = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maior > LADO_MAXIMO) {
            float escala = (float) LADO_MAXIMO / maior;
            Bitmap reduzido = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * escala)),
                    Math.max(1, Math.round(bitmap.getHeight() * escala)), true);
            // createScaledBitmap can return the same object when the size doesn't change, so the
            // source is recycled only when a new bitmap came back.
            if (reduzido != bitmap) bitmap.recycle();
            bitmap = reduzido;
        }

        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // A file of at most 800 px but over 512 KiB also ends here; it is re-encoded at quality 90
        // without resizing. Any transparency is lost, since JPEG has no alpha.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        bitmap.recycle();
        return saida.toByteArray();
    }
}
