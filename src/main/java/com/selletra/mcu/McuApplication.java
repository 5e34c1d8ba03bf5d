/*
 * Starts the Spring Boot application, scanning this package and every package below it.
 */
package com.selletra.mcu;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class McuApplication {

    public static void main(String[] args) {
        SpringApplication.run(McuApplication.class, args);
    }
}
