/*
 * Spinner adapter that shows a list of OperadoraModel items, labelling each row by reading named
 * fields through reflection and joining their values. Both the closed view and the dropdown go
 * through createResource, which differs only in the platform layout it inflates. Recycled rows
 * keep their TextView in a ViewHolder tag, so only the label text is recomputed.
 */
package br.inf.gr.lidercar.Util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import br.inf.gr.lidercar.Model.OperadoraModel;

import java.lang.reflect.Field;
import java.util.List;

@SuppressWarnings("ALL")
public class SpinnerOperadoras<T> extends BaseAdapter implements SpinnerAdapter {

    private List<OperadoraModel> lista;
    private static final String SEPARADOR_PADRAO =" - ";
    /**
     * Field names read from each item in array order to form its label; every name must be a field
     * declared directly on the item's runtime class.
     */
    private String[] camposDescricao;
    private LayoutInflater meuLayoutInflater;

    public SpinnerOperadoras(Context contexto,
                   List<OperadoraModel> lista,
                   String[] camposDescricao) {
        this.lista = lista;
        this.camposDescricao = camposDescricao;
        this.meuLayoutInflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return lista.size();
    }

    /**
     * Unchecked cast of the OperadoraModel to T; a caller that picks a T other than OperadoraModel
     * or a supertype gets a ClassCastException at its assignment.
     */
    public T getItem(int posicao) {
        return (T) lista.get(posicao);
    }

    /**
     * The list position doubles as the id, so ids are not stable if the list changes.
     */
    public long getItemId(int posicao) {
        return posicao;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    public View createResource(int posicao, View convertView,
                         ViewGroup parent, int resource) {
        ViewHolder viewHolder;
        StringBuilder descricaoConcatenada = new StringBuilder();
        //Faz concatenação da descricao
        for (int i = 0; i < camposDescricao.length; i++) {
            // toString is called on the reflected value, so a field that is missing or holds null
            // makes this throw. With values "A" and "B" the label is "A - B"; the separator is
            // skipped after the last field, and an empty array gives an empty label.
            descricaoConcatenada.append(obterValorDoCampoProcurado((T) lista.get(posicao), camposDescricao[i]).toString());
            if (i != camposDescricao.length - 1) {
                descricaoConcatenada.append(SEPARADOR_PADRAO);
            }
        }
        // A reused convertView must carry the ViewHolder tag set here, which holds when it was
        // created by this method.
        if (convertView == null) {
            convertView = meuLayoutInflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.descricao = convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.descricao.setText(descricaoConcatenada.toString());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createResource(position, convertView, parent, android.R.layout.simple_spinner_item);
    }


    public class ViewHolder {
        public TextView descricao;
    }

    /**
     * Returns the field's value with primitives boxed. setAccessible lets private fields be read.
     * Each reflection failure is logged and yields null.
     */
    private Object obterValorDoCampoProcurado(T objeto, String campoProcurado) {
        try {
            // getDeclaredField não encontra atributos herdados de outra classe
            Field field = objeto.getClass().getDeclaredField(campoProcurado);
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field.get(objeto);
        } catch (SecurityException e) {
            Log.e(getClass().getName(), campoProcurado + " da classe"
                    + objeto.getClass().getName());
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getName(), campoProcurado + " da classe"
                    + objeto.getClass().getName());
        } catch (IllegalAccessException e) {
            Log.e(getClass().getName(), campoProcurado + " da classe"
                    + objeto.getClass().getName());
        } catch (NoSuchFieldException e) {
            Log.e(getClass().getName(), campoProcurado + " da classe"
                    + objeto.getClass().getName());
        }
        return null;// nao encontrou descricao
    }

}
