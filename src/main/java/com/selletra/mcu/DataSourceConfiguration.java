/*
 * Builds two DataSources from the spring.datasource.primary and spring.datasource.secondary
 * properties. Each gets a JdbcTemplate, which runs that database's schema script before it is
 * created. Transactions are managed on the primary database only. Code injecting either template
 * therefore always receives a database whose script has already run.
 */
package com.selletra.mcu;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The main database (contracts, tasks, devices, settings) and the log database, each a SQLite
 * file whose tables and settings rows are created at start where absent.
 */
@Configuration
public class DataSourceConfiguration {

    @Bean
    @Primary
    @ConfigurationProperties("spring.datasource.primary")
    public DataSource primaryDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties("spring.datasource.secondary")
    public DataSource secondaryDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    public JdbcTemplate jdbcPrimaryTemplate(@Qualifier("primaryDataSource") DataSource ds) {
        // The populator stops on the first failing statement by default, so a bad script prevents
        // this bean, and anything depending on it, from being created.
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("schema-primary.sql")), ds);
        return new JdbcTemplate(ds);
    }

    @Bean
    public JdbcTemplate jdbcSecondaryTemplate(@Qualifier("secondaryDataSource") DataSource ds) {
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("schema-secondary.sql")), ds);
        return new JdbcTemplate(ds);
    }

    /**
     * Transactions from this manager bind only primary connections, so writes through
     * jdbcSecondaryTemplate are not rolled back with them.
     */
    @Bean
    public PlatformTransactionManager transactionManager(@Qualifier("primaryDataSource") DataSource ds) {
        return new DataSourceTransactionManager(ds);
    }
}
