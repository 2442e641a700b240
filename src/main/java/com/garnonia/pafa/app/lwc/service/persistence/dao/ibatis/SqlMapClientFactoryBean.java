/*
 * Subclasses Spring's iBATIS SqlMapClientFactoryBean only to change the exception contract of
 * afterPropertiesSet, which Spring calls once the properties are set.
 */
package com.garnonia.pafa.app.lwc.service.persistence.dao.ibatis;

import java.io.IOException;

/**
 * Spring's iBATIS SqlMapClientFactoryBean whose afterPropertiesSet declares IOException only: other
 * checked failures are wrapped in an IllegalStateException.
 */
@SuppressWarnings("deprecation")
public class SqlMapClientFactoryBean extends org.springframework.orm.ibatis.SqlMapClientFactoryBean {

    @Override
    public void afterPropertiesSet() throws IOException {
        try {
            // Catch order matters: IOException and RuntimeException are rethrown first, so only
            // the remaining checked exceptions reach the wrapping branch.
            super.afterPropertiesSet();
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Build SqlMapClient failed: " + e.getMessage(), e);
        }
    }
}
