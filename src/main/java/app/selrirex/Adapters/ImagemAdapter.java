/*
 * Pages a list of images in a ViewPager. Each page is a new ImageView that Glide fills from the
 * server's admin/imagens/ folder by image name; it is added to the container when instantiated and
 * removed when destroyed.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.selrirex.Dados.DadosImagens;
import app.selrirex.Dados.MyApplication;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;

import java.util.List;

public class ImagemAdapter extends PagerAdapter {

    private Context context;
    private List<DadosImagens> dadosImagens;
    private RequestQueue queue;

    public ImagemAdapter(Context context, List<DadosImagens> dadosImagens) {
        this.context = context;
        this.dadosImagens = dadosImagens;
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public int getCount() {
        return dadosImagens.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A new view is built for every page and never reused; the view itself is the page key
        // returned to the pager.
        ImageView imageView = new ImageView(context);

        Glide.with(context)
                .load(Servidor.url() + "admin/imagens/" + dadosImagens.get(position).getNome())
                .into(imageView);

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View viewToRemove = (View) object;
        container.removeView(viewToRemove);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages match by identity because instantiateItem returns the view as its key.
        return view == object;
    }
}
