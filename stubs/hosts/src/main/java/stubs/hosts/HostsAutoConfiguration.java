// Stand-in wiring: joins the stand-in routes and Dubbo providers of stubs/hosts to the running program (tests and local start only).
package stubs.hosts;

import org.apache.dubbo.config.spring.context.annotation.DubboComponentScan;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

@AutoConfiguration
@ComponentScan("stubs.hosts")
@DubboComponentScan("stubs.hosts")
public class HostsAutoConfiguration {
}
