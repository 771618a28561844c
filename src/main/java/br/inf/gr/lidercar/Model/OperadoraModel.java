package br.inf.gr.lidercar.Model;

/**
 * A phone carrier; Util/SpinnerOperadoras reads its fields "nome" and "codigo" by name.
 */
public class OperadoraModel {

    private String nome;
    private int codigo;

    public OperadoraModel(String nome, int codigo) {
        this.nome = nome;
        this.codigo = codigo;
    }
}
