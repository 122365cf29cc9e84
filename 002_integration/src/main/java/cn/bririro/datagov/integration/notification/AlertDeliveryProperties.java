/*
 * Binds the datagov.alert-delivery settings into a list of delivery channels, each tied to one
 * organisation and carrying its named targets.
 */
package cn.bririro.datagov.integration.notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "datagov.alert-delivery")
public class AlertDeliveryProperties {

    private List<Channel> channels = new ArrayList<>();

    @Getter
    @Setter
    public static class Channel {
        private String id;
        private String label;
        private String type;
        private long orgId;
        private boolean enabled;
        private String secretRef;
        private String allowedHost;
        private List<String> allowedAddresses = new ArrayList<>();
        /**
         * Insertion-ordered, so channel listings return targets in configured order; keys act as
         * target keys and values as the labels shown and stored.
         */
        private Map<String, String> targets = new LinkedHashMap<>();
    }
}
