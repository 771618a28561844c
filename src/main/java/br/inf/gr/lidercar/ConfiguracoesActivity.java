/*
 * Loads the settings record named "configuracoes" through ConfigRepository, sets two switches from
 * it, and writes the record back on every toggle. Both listeners change and save the same
 * ConfigModel instance. Each save therefore carries the current value of both switches.
 */
package br.inf.gr.lidercar;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.lidercar.Model.ConfigModel;
import br.inf.gr.lidercar.Repository.ConfigRepository;

/**
 * Edits the saved map settings ("configuracoes"), which the map applies on its next start.
 */
public class ConfiguracoesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_settings);
        final ConfigRepository configRepository = new ConfigRepository(this);
        final ConfigModel configuracoes = configRepository.GetConfig("configuracoes");
        CompoundButton traffic = findViewById(R.id.switch_traffic);
        CompoundButton satellite = findViewById(R.id.switch_satellite);
        // Traffic shows as on only for the exact string "traffic_on"; any other stored value
        // leaves the switch off.
        traffic.setChecked(configuracoes.getRa_configuracao().equals("traffic_on"));
        // Satellite shows as on for any value other than "mapa_normal". An unknown stored value
        // stays unknown until that switch is toggled.
        satellite.setChecked(!configuracoes.getRa_complemento().equals("mapa_normal"));
        // The listeners are attached after the initial setChecked calls, so filling the switches
        // on load does not trigger a save.
        traffic.setOnCheckedChangeListener((button, checked) -> {
            configuracoes.setRa_configuracao(checked ? "traffic_on" : "traffic_off");
            configRepository.Atualizar(configuracoes);
        });
        satellite.setOnCheckedChangeListener((button, checked) -> {
            configuracoes.setRa_complemento(checked ? "mapa_hybrid" : "mapa_normal");
            configRepository.Atualizar(configuracoes);
        });
    }
}
