/*
 * Starts the Spring Boot application as a web application, with AWT headless mode turned off.
 */
package cis.common.digsig.signer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
public class Application {

	public static void main(String[] args) {
		new SpringApplicationBuilder(Application.class)
				.headless(false)
				.web(true)
				.run(args);
	}

}
