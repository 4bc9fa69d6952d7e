/*
 * Asks for only the id and comment_count of the listed posts, which PostsParser turns into a
 * PostDto list.
 */
package ru.tornevio.command;

import java.util.ArrayList;

import ru.tornevio.command.parser.PostsParser;
import ru.tornevio.dto.PostDto;

public class GetCommentsCountByIdsCommand extends GetRestCommand<ArrayList<PostDto>> {

    public GetCommentsCountByIdsCommand(ArrayList<Integer> ids_array){
        super("get_posts_by_ids/?ids={ids}&include=id,comment_count");


        String ids_string = "";

        // Joins the ids with commas and no trailing comma, so [3, 7, 12] gives 3,7,12. An empty
        // list leaves the value empty.
        for (int i = 0 ; i < ids_array.size(); i++){
            ids_string += String.valueOf(ids_array.get(i));

            if (i!=ids_array.size()-1) {
                ids_string += ",";
            }

        }

        params.put("ids", ids_string);

        this.parser = new PostsParser();
    }
}
