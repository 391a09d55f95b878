/*
 * Builds the binary model of the object store's two entities and hands it to a BoxStoreBuilder.
 * builder() first calls getModel(), which records the last-used entity and index ids, adds each
 * entity's properties and serializes the result. It then registers the entity info objects for the
 * same two entities, so the model and these registrations must stay in step.
 */
package com.renrilio.data;

import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry_;
import com.renrilio.momentopearl.data.model.gem.GemRecord_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        // getModel runs before any entity is registered, because the builder's constructor takes
        // the finished model bytes.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(BibleAudioEntry_.__INSTANCE);
        builder.entity(GemRecord_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();

        // The last-used ids must match the highest ids assigned below: entity 2 (GemRecord) and
        // index 1. No relations exist, so the relation id and uid are zero.
        modelBuilder.lastEntityId(2, 3869162998407552724L);
        modelBuilder.lastIndexId(1, 5237038547532705019L);
        modelBuilder.lastRelationId(0, 0L);
        buildEntityBibleAudioEntry(modelBuilder);
        buildEntityGemRecord(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityBibleAudioEntry(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("BibleAudioEntry");
        // lastPropertyId repeats the id and uid of the highest property, here property 4, "id".
        entityBuilder.id(1, 1029721934498150930L).lastPropertyId(4, 6698513993570868080L);
        // path is the only indexed property, and it uses index 1, the same id and uid passed to
        // lastIndexId.
        entityBuilder.property("path", 9).id(1, 3728017256040487765L).flags(2048).indexId(1, 5237038547532705019L);
        entityBuilder.property("duration", 5).id(2, 1303054613720502648L).flags(4);
        entityBuilder.property("played", 5).id(3, 449808833555370143L).flags(4);
        entityBuilder.property("id", 6).id(4, 6698513993570868080L).flags(1);
        entityBuilder.entityDone();
    }

    private static void buildEntityGemRecord(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GemRecord");
        // Property ids run from 1 to 8 with no gaps, and the last one, eid, is repeated here as
        // lastPropertyId.
        entityBuilder.id(2, 3869162998407552724L).lastPropertyId(8, 1086914072032691633L);
        entityBuilder.property("id", 9).id(1, 5199641546301876996L);
        entityBuilder.property("type", 9).id(2, 7792378943983115712L);
        entityBuilder.property("text", 9).id(3, 784586972160095940L);
        entityBuilder.property("title", 9).id(4, 1884037898454248275L);
        entityBuilder.property("date", 10).id(5, 2520971389770093890L);
        entityBuilder.property("fileName", 9).id(6, 2559190650911570673L);
        entityBuilder.property("isPublic", 1).id(7, 6821633819869752698L).flags(4);
        entityBuilder.property("eid", 6).id(8, 1086914072032691633L).flags(1);
        entityBuilder.entityDone();
    }
}
