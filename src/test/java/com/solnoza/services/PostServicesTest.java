/*
 * Follows a picture from upload to post, through its listings, to deletion. The file is uploaded
 * and its bytes are read back from the media path. The post is created in the second category and
 * then found by category, by id and among the user's posts, before it is deleted.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;
import com.solnoza.entity.Category;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.Utility;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PostServicesTest extends ServerTestBase {
    @Test
    public void uploadedPictureIsPostedAndComesBackInItsCategoryByIdAndInItsUsersPosts() throws Exception {
        Account ann = signUp("ann");
        List<Category> categories = PostCategoryServices.parseCategory(PostCategoryServices.getCategory(ann, activity), activity);
        // A temporary file with known text, so the uploaded bytes can be compared afterwards.
        File photo = File.createTempFile("cat", ".jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes("UTF-8"));

        // upload_file returns a post carrying the stored file name; the title, size and category
        // are set afterwards, before Create.
        Post post = ContainerServices.upload_file(Utility.getDeviceData(activity), ann, "My cat", photo);
        // The uploaded content is fetched back from the user's uploads folder under that file
        // name.
        assertEquals("jpeg bytes", Services.do_get_connection("https://media.example/image-api/media/uploads/ann/" + post.getFileName(), activity));
        post.setTitle("My cat");
        post.setHeight(300);
        post.setWidth(400);
        // The post goes into the category at index 1, so the empty result for index 0 below shows
        // that listings filter by category.
        post.setCategory(categories.get(1).getID());
        String id = PostServices.Create(ann, post, activity).getId();

        String category = Integer.toString(categories.get(1).getID());
        List<Post> listed = PostServices.ParseStringToListPost(PostServices.getByCategory(category, "0", 30, true, activity), activity);
        assertEquals(1, listed.size());
        assertEquals(id, listed.get(0).getId());
        assertEquals(post.getFileName(), listed.get(0).getFileName());
        assertEquals(0, PostServices.ParseStringToListPost(PostServices.getByCategory(Integer.toString(categories.get(0).getID()), null, 0, 30, activity), activity).size());

        Post byId = PostServices.getById(id, activity);
        assertEquals("My cat", byId.getTitle());
        assertEquals("ann", byId.getUserPost().getUsername());
        assertEquals(400, byId.getWidth());
        // The owner has not reacted, so getIsLiked is null.
        assertNull(byId.getIsLiked());
        assertEquals(id, PostServices.ParseStringToListPost(PostServices.GetUserPostString(ann.getID(), "0", 12, "update", activity), activity).get(0).getId());

        // After deletion, getById returns null instead of a post.
        assertEquals(true, PostServices.delete_post(id, "", ann.getID(), activity));
        assertNull(PostServices.getById(id, activity));
    }
}
