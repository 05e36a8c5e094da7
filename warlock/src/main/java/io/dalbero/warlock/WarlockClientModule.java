/*
 * Guice module that binds the heartbeat API interface to its implementation and provides the gRPC
 * channel that implementation is qualified to use. The address must be set through setAddress
 * before the channel is provided.
 */
package io.dalbero.warlock;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Singleton;

@NotThreadSafe
public final class WarlockClientModule extends AbstractModule {

    private String address;

    public WarlockClientModule setAddress(String address) {
        this.address = address;
        return this;
    }

    @Override
    protected void configure() {
        bind(IHeartbeatServiceApi.class).to(HeartbeatServiceApi.class);
    }

    @Provides
    @Singleton
    @HeartbeatServiceApi.HeartbeatServiceChannel
    ManagedChannel providesManagedChannel() {
        // configure does not check the address, so a missing one is reported only when this
        // channel is first provided, not when the module is installed.
        if (address == null) {
            throw new IllegalArgumentException("Missing address");
        }
        // usePlaintext makes the channel connect without TLS.
        return ManagedChannelBuilder.forTarget(address).usePlaintext().build();
    }
}
