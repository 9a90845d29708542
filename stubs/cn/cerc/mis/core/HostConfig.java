// Stand-in for the host framework's Spring set-up: turns scheduling on, so @Scheduled tasks run.
package cn.cerc.mis.core;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class HostConfig {
}
