/*
 * Plain holder of one named settings record, which ConfigRepository loads and saves.
 */
package br.inf.gr.lidercar.Model;

/**
 * A saved group of map settings: ra_configuracao holds "traffic_on" or "traffic_off",
 * ra_complemento "mapa_normal" or "mapa_hybrid".
 */
public class ConfigModel {

    /**
     * The record's key, set only by the constructor. ConfiguracoesActivity uses "configuracoes".
     */
    private String ra_nome;
    /**
     * A new record starts with traffic off and the normal map, which ConfiguracoesActivity shows
     * as both switches off.
     */
    private String ra_configuracao = "traffic_off";
    private String ra_complemento = "mapa_normal";

    public ConfigModel(String ra_nome) {
        this.ra_nome = ra_nome;
    }

    public String getRa_nome() {
        return ra_nome;
    }

    public String getRa_configuracao() {
        return ra_configuracao;
    }

    public void setRa_configuracao(String ra_configuracao) {
        this.ra_configuracao = ra_configuracao;
    }

    public String getRa_complemento() {
        return ra_complemento;
    }

    public void setRa_complemento(String ra_complemento) {
        this.ra_complemento = ra_complemento;
    }
}
